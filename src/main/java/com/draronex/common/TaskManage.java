/*
 * Runs one OBD operation, chosen by a TASK value, through a BaseIOBD handler and returns what that
 * handler's Do produces. Callers set the command, task model, input data and shared BaseModel
 * through the setters, then call run. run reuses the handler cached for that command in map or
 * builds and caches a new one. getBase afterwards reads back the BaseModel from the handler kinds
 * that expose one. Handlers live as long as this TaskManage, so any state they keep carries over
 * to later runs of the same command.
 */
package com.draronex.common;

import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;
import com.draronex.obd.Avgfuel;
import com.draronex.obd.BaseIOBD;
import com.draronex.obd.ClearCode;
import com.draronex.obd.ClearCodeTime;
import com.draronex.obd.CleardMileage;
import com.draronex.obd.Coolant;
import com.draronex.obd.Distance;
import com.draronex.obd.EngineTime;
import com.draronex.obd.Engine_Load;
import com.draronex.obd.FaultCode;
import com.draronex.obd.Fframe;
import com.draronex.obd.FframeItem;
import com.draronex.obd.ForwardVoltage;
import com.draronex.obd.Iat;
import com.draronex.obd.InletFlow;
import com.draronex.obd.Ips;
import com.draronex.obd.MilOnMileage;
import com.draronex.obd.MilOnTime;
import com.draronex.obd.Mode6;
import com.draronex.obd.QueryFlowListItem;
import com.draronex.obd.ReadDv;
import com.draronex.obd.ReadFlowItem;
import com.draronex.obd.ReadVin;
import com.draronex.obd.Readystate;
import com.draronex.obd.RecordTimeRunAvgfuel;
import com.draronex.obd.Remainl;
import com.draronex.obd.ScanCodeList;
import com.draronex.obd.ScanCodeListAfter;
import com.draronex.obd.ScanCodeListBefore;
import com.draronex.obd.Smoketest;
import com.draronex.obd.StartDiagnosis;
import com.draronex.obd.StopDiagnosis;
import com.draronex.obd.TotalDistance;
import com.draronex.obd.TroubleLightState;
import com.draronex.obd.VSS;
import com.draronex.obd.WarnCode;
import com.draronex.obd.getEngineSpeed;
import com.draronex.utils.LogUtil;

import java.util.HashMap;

public class TaskManage {
    private TASK cmd;
    private TaskModel task;
    private Object obj;
    /**
     * Shared model handed to handlers; some receive it in their constructor, cached ones through
     * setmBase on each later run.
     */
    private BaseModel<Object> mBase;
    /**
     * The handler used by the latest run; getBase reads it, so its value must match cmd.
     */
    private BaseIOBD baseIOBD;
    /**
     * One handler per command, built on first use; the default branch stores null for its command.
     */
    private HashMap<TASK, BaseIOBD> map = new HashMap<TASK, BaseIOBD>();

    public void setTaskCmd(TASK cmd) {
        this.cmd = cmd;
    }

    public void setTasModel(TaskModel task) {
        this.task = task;
    }

    public void setData(Object obj) {
        this.obj = obj;
    }

    public void setDataBase(BaseModel<Object> mBase) {
        this.mBase = mBase;
    }

    public Object run() {
        Object o = null;
        LogUtil.e("TaskManage", "CMD = " + cmd);
        // A cached handler gets the current mBase before Do runs, since mBase may have changed
        // since it was built.
        if (map.containsKey(cmd)) {
            baseIOBD = map.get(cmd);
            baseIOBD.setmBase(mBase);
        } else {
            // A null cmd makes the switch throw NullPointerException.
            switch (cmd) {
                case coolant:
                    baseIOBD = new Coolant();
                    break;
                case warncode:
                    baseIOBD = new WarnCode();
                    break;

                case faultcode:
                    baseIOBD = new FaultCode();
                    break;
                case engine_load:
                    baseIOBD = new Engine_Load();
                    break;
                case ips:
                    baseIOBD = new Ips(mBase);
                    break;
                case itemp:
                    baseIOBD = new Iat();
                    break;
                case iflow:
                    baseIOBD = new InletFlow();
                    break;
                case speed:
                    baseIOBD = new VSS();
                    break;
                case mil_status:
                    baseIOBD = new TroubleLightState();
                    break;
                case mil_MilOnMileage:
                    baseIOBD = new MilOnMileage();
                    break;
                case mil_milOnDuration:
                    baseIOBD = new MilOnTime();
                    break;
                case mil_clearedDuration:
                    baseIOBD = new ClearCodeTime();
                    break;
                case mil_getengineDuration:
                    baseIOBD = new EngineTime();
                    break;
                case mil_cleardMileage:
                    baseIOBD = new CleardMileage();
                    break;
                // RecordTime and run_avgfuel use the same handler class but each gets its own
                // cached instance. The same holds for get_run_avgfuel and get_totalDistance with
                // TotalDistance.
                case RecordTime:
                    baseIOBD = new RecordTimeRunAvgfuel(mBase);
                    break;
                case run_avgfuel:
                    baseIOBD = new RecordTimeRunAvgfuel(mBase);
                    break;
                case get_run_avgfuel:
                    baseIOBD = new TotalDistance(mBase);
                    break;
                case get_totalDistance:
                    baseIOBD = new TotalDistance(mBase);
                    break;
                case avgfuel:
                    baseIOBD = new Avgfuel();
                    break;

                case getBlePrams:
                    // getBlePrams has no subclass and runs the base handler directly.
                    baseIOBD = new BaseIOBD();
                    break;
                case run_distance:
                    baseIOBD = new Distance();
                    break;
                case clearCode:
                    baseIOBD = new ClearCode();
                    break;
                case battery:
                    baseIOBD = new ReadDv();
                    break;
                case forward_V:
                    baseIOBD = new ForwardVoltage();
                    break;

                case getScanCodeList:
                    baseIOBD = new ScanCodeList(mBase);
                    break;
                case getScanCodeListBefore:
                    baseIOBD = new ScanCodeListBefore(mBase);
                    break;
                case getScanCodeListAfter:
                    baseIOBD = new ScanCodeListAfter(mBase);
                    break;
                case rev:
                    baseIOBD = new getEngineSpeed();
                    break;
                case vin:
                    baseIOBD = new ReadVin();
                    break;
                case queryFlowListItem:
                    baseIOBD = new QueryFlowListItem();
                    break;
                case fframe:
                    baseIOBD = new Fframe();
                    break;
                case fframe_item:
                    baseIOBD = new FframeItem();
                    break;
                case readFlowItem:
                    baseIOBD = new ReadFlowItem();
                    break;

                case remainl:
                    baseIOBD = new Remainl();
                    break;
                case smoketest:
                    baseIOBD = new Smoketest();
                    break;
                case readystate:
                    baseIOBD = new Readystate();
                    break;
                case mode6:
                    baseIOBD = new Mode6();
                    break;
                case stopDiagnosis:
                    baseIOBD = new StopDiagnosis();
                    break;
                case startDiagnosis:
                    baseIOBD = new StartDiagnosis();
                    break;
                default:
                    // Reached by hardware_update, initFirmwareUpdate and SCAN. The error goes on
                    // the task model, which must be set beforehand or this line throws.
                    baseIOBD = null;
                    task.setResultError("no cmd");
                    break;
            }
            map.put(cmd, baseIOBD);
        }

        // With no handler, run returns null and Do is not called.
        if (baseIOBD != null)
            o = baseIOBD.Do(task, obj);

        return o;
    }

    /**
     * Only the six handler kinds listed expose a BaseModel; any other command, or no handler yet,
     * gives null. cmd is read at call time, so call getBase after run without changing the
     * command. Otherwise the cast may not match the handler and throw ClassCastException.
     */
    public BaseModel<Object> getBase() {
        if (baseIOBD != null) {
            switch (cmd) {
                case run_avgfuel:
                case RecordTime:
                    return ((RecordTimeRunAvgfuel) baseIOBD).getBase();
                case get_run_avgfuel:
                case get_totalDistance:
                    return ((TotalDistance) baseIOBD).getBase();
                case ips:
                    return ((Ips) baseIOBD).getBase();
                case getScanCodeList:
                    return ((ScanCodeList) baseIOBD).getBase();
                case getScanCodeListBefore:
                    return ((ScanCodeListBefore) baseIOBD).getBase();
                case getScanCodeListAfter:
                    return ((ScanCodeListAfter) baseIOBD).getBase();
                default:
                    return null;
            }
        }
        return null;
    }
}
