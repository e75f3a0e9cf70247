/*
 * Handles OBD requests coming from the web layer. CmdToObd turns a JSON request into a TaskModel,
 * registers this message with QueueHelper under the task id, and then queues the task, so the
 * reply later goes back through this message's callback. WarningCoolant makes the device vibrate
 * as an alert.
 */
package com.draronex.msg;

import android.os.Vibrator;

import com.draronex.ad10.MainApplication;
import com.draronex.common.QueueHelper;
import com.draronex.model.TaskModel;

import org.json.JSONException;
import org.json.JSONObject;

/*****OBD数据上下行处理***********/
public class ObdMessage extends BaseMapMessage{

    public void update() {

    }

    /**
     * Expects a string "data" holding the command and an optional "parameter" of any JSON type; a
     * missing "data" ends in setResultError and nothing is queued.
     */
    public void CmdToObd(JSONObject json){
        try {
            TaskModel item = new TaskModel();
            item.cmd = json.getString("data");
            if(item.cmd.equals("battery")){
                // Only the "battery" command stamps getCmdTime with the current time, just before
                // the task is queued.
                MainApplication.getInstance().getCmdTime = System.currentTimeMillis();
            }
            if(!json.isNull("parameter")){
                Object obj = json.get("parameter");
                item.parameter = obj;
            }
            item.callbackContext = this.callbackContext;
            // The id is the command followed by getMapSize, e.g. "battery" with a size of 3 gives
            // "battery3".
            item.id = item.cmd + QueueHelper.getInstance().getMapSize();
            // The message is registered under the id before the task is queued, so it can be found
            // once the task runs.
            QueueHelper.getInstance().put(item.id,this);
            QueueHelper.getInstance().put(item);
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    public void WarningCoolant(JSONObject json){
        try {
            // The value is not used; reading it makes a request without "data" throw, so no
            // vibration happens and the catch only logs.
            json.getString("data");
            Vibrator vibrator = (Vibrator) MainApplication.getInstance().getSystemService(MainApplication.getInstance().VIBRATOR_SERVICE);
            if(vibrator.hasVibrator()) {
                vibrator.vibrate(1000);

                // Pattern is wait 200 ms, vibrate 200 ms, wait 1000 ms; played once.
                long [] pattern = {200,200,1000};
                vibrator.vibrate(pattern, -1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
