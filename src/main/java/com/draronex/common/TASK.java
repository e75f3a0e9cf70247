package com.draronex.common;

/**
 * TaskManage maps each constant to an OBD handler.
 */
public enum TASK {
    coolant,
    clearCode,
    battery,//电瓶电压
    rev,//转速
    vin,//VIN码
    queryFlowListItem,//数据流列表
    readFlowItem,//数据流详情
    engine_load,//计算负荷
    speed,//车速
    avgfuel, //平均油耗，
    run_distance,  //上电行驶公里
    ips,//进气管压力
    itemp,//进气温度
    iflow,//进气流量
    remainl,//剩余量

    faultcode,//故障码
    mil_status,//故障指示灯状态
    fframe,//故障帧数据
    smoketest,//烟炉测试

    readystate,//准备状态
    mil_MilOnMileage,  //故障指示灯亮起里程
    mil_milOnDuration,  //故障指示灯亮起时长
    mil_clearedDuration,  //故障码清除后的已产生时长
    mil_getengineDuration,  //引擎已启动总时长
    mil_cleardMileage,  //故障码清除后的已产生里程
    run_avgfuel,  //上电平均油耗
    RecordTime,  //记录时间
    get_run_avgfuel,  //计算获取油耗
    get_totalDistance,  //总里程
    getScanCodeList,//getScanCodeList
    hardware_update,//固件更新
    initFirmwareUpdate,//固件更新
    fframe_item,//故障帧数据项
    forward_V,//正向电压
    SCAN,//诊断添加设备用扫码
    warncode,//警告码

    getScanCodeListBefore,//1字节查询列表
    getScanCodeListAfter,//2字节查询列表

    getBlePrams,//获取蓝牙参数,
    mode6,   //Mode6专用命令

    stopDiagnosis,//停止诊断
    startDiagnosis,//开始诊断


}
