/*
 * Contract for OBD tasks: Do produces a task's value and getBase returns its result model.
 */
package com.draronex.obd;

import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;

public interface IOBD {
     Object Do( TaskModel item , Object object);
     BaseModel<Object> getBase();
}
