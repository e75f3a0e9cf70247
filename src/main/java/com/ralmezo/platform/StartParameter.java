/*
 * Mutable set of public fields describing how a diagnosis run starts, with the constructor as its
 * only logic: it reads the locale saved under "key_save_Locale" in ACache into culture and sets
 * title to an empty string, leaving the other fields at null or zero.
 */
package com.ralmezo.platform;

import com.draronex.clouds.HttpMessage;
import com.draronex.common.ACache;
import com.draronex.common.ContextHolder;

public class StartParameter {
    public String diag_pack;  //诊断包列表的cds名称
    public String executeFileName;
    public String executePath;
    public long systemId;
    public long funcId;         // 系统ID，功能ID
    public String vehicleInfo;  // 车辆信息
    public int runType;            // 启动运行模式
    public String funcMenu;
    public String vin;             // VIN码
    public String linkDir;
    public String xlsFile;
    public String title;
    public String culture;
    public String diagPath;     // 可以启动的诊断路径
    public String strIDM;       //车子的IDM
    public int scanType;        //扫码界面传回来的识别类型

    //可以选择诊断包的集合
    public HttpMessage.DiagnosisInfo []diagnosePackageList;

    public StartParameter() {
        // Read at construction, so each new instance picks up the locale stored at that moment.
        culture = ACache.
                get(ContextHolder.getContext()).
                getAsString("key_save_Locale");

        title = "";
    }
}
