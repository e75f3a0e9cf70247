// Stand-in for LiteOrm's key assignment kinds (com.litesuits.orm, not served by any registry).
// The app's classes only use BY_MYSELF: the object carries its own key.
package com.litesuits.orm.db.enums;

public enum AssignType {
    BY_MYSELF
}
