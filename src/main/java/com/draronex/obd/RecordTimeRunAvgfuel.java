/*
 * Samples engine data on each call and turns it into running fuel-use and distance figures, shared
 * through MainApplication.runAvgfuel and the trip-wide model held by TravelMgr. With an older
 * adapter, Do reads rpm, a mass coefficient chosen by matchOilCoeff, and the values of commands
 * 0x34 and 0x0D, then has calcAve integrate them over the time since the previous call, once into
 * the current model and once into the trip model. It also appends a ChartInfo point, starts or
 * caches a trip, and keeps a 200-entry history. With a new adapter, Do copies the adapter's
 * VehicleInfo figures instead. In both cases the resulting average and distance are cached under
 * the vehicle's VIN.
 */
package com.draronex.obd;

import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.peldatix.obdcore.VehicleInfo;
import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.manager.TravelMgr;
import com.draronex.model.BaseModel;
import com.draronex.model.ChartInfo;
import com.draronex.model.OilLogModel;
import com.draronex.model.RunAvgfuelModel;
import com.draronex.model.TaskModel;
import com.draronex.msg.BluetoothMessage;
import com.draronex.msg.VehicleMessage;
import com.draronex.obd.MatchAvgOilCmd.AvgOilCMD;
import com.draronex.utils.StringUtils;
import com.ralmezo.ad10.BluetoothHelper;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordTimeRunAvgfuel extends BaseIOBD {
    private String TAG = "RecordTimeRunAvgfuel";
    private BaseModel<Object> mBase = null;


    /**
     * Divisor applied in calcAve when run_avgfuel is computed; calcAve may replace it, and the new
     * value stays for later calls on this instance.
     */
    private float ratio=1.002222f;//校正比
    /**
     * Latch for the new-adapter path: -1 until carState 2 is seen, then 2 until carState leaves 2,
     * so the travel sync goes out once per entry into state 2.
     */
    private float lastCarState = -1;
    public RecordTimeRunAvgfuel(BaseModel<Object> base) {
        mBase = base;
    }

    @Override
    public Object Do(TaskModel request, Object content) {
        // Serialised because every branch mutates the shared MainApplication and TravelMgr models.
        synchronized (this) {
            Object result = null;
            if (mBase != null) {
                mBase.code = 0;
            }
            if (!ObdNewManager.getInstance().isNewVci()) {
                OilLogModel m = new OilLogModel();
                RunAvgfuelModel runAvgfuel = MainApplication.runAvgfuel;
                // Clears supplement mode, so matchOilCoeff reads live values and calcAve uses the
                // measured interval on this call.
                runAvgfuel.isSupplement=false;
                m.index = BluetoothMessage.index++;
                if (runAvgfuel.startTime == 0) {
                    runAvgfuel.startTime = System.currentTimeMillis();
                }
                m.startTime = runAvgfuel.startTime;
                long lastTime = runAvgfuel.lastTime;
                m.LastTime = lastTime;
                runAvgfuel.avgOilCMD = new MatchAvgOilCmd().cmdSwitch();
                m.type = runAvgfuel.avgOilCMD.ordinal();
                m.streamsCount = MainApplication.keyStreams == null ? 0 : MainApplication.keyStreams.size();
                long ctime;
                // The first sample only stamps the time and passes content through, because there
                // is no interval to integrate yet.
                if (lastTime == 0) {
                    runAvgfuel.lastTime = System.currentTimeMillis();
                    result = content;
                } else {
                    ctime = System.currentTimeMillis();
                    runAvgfuel.coolant = Coolant.getValueFloat();
                    float rev = 0;
                    if (!StringUtils.isNull(ObdNewManager.getInstance().getRpm())) {
                        try {
                            rev = Float.parseFloat(ObdNewManager.getInstance().getRpm());
                        } catch (Exception e) {
                            e.printStackTrace();
                            rev = 0;
                        }
                    }
                    m.rev = rev;
                    runAvgfuel.rev = m.rev;
                    // Also fills the x10, x04, x68 and similar fields of the log model m,
                    // depending on which command was matched.
                    m.coeff = matchOilCoeff(runAvgfuel, runAvgfuel.avgOilCMD, request, m.rev, m);
                    // Default 1 is used when the adapter is disconnected or 0x34 is not in
                    // keyStreams; calcAve divides by this value.
                    runAvgfuel.x034 = m.x34 = runBleCmd((byte) 0x34, 1);
                    m.speed = runBleCmd((byte) 0x0D, 0);
                    runAvgfuel.speed = m.speed;
                    runAvgfuel.lastTime = ctime;
                    result= runAvgfuel;
                    calcAve(lastTime, runAvgfuel, ctime, m.coeff, m.x34, m.speed, runAvgfuel.avgOilCMD, request, m);
                    m.daishu = runAvgfuel.idling;
                    if (TravelMgr.Companion.getAve()==null){
                        TravelMgr.Companion.setAve(new RunAvgfuelModel());
                        TravelMgr.Companion.getAve().lastTime=System.currentTimeMillis();
                    }
                    RunAvgfuelModel runAvgfuelAve=TravelMgr.Companion.getAve();
                    if (TravelMgr.Companion.getChartInfos()==null){
                        TravelMgr.Companion.setChartInfos(new CopyOnWriteArrayList<ChartInfo>());
                    }
                    ChartInfo chartInfo=new ChartInfo();
                    chartInfo.totalfuelCons=runAvgfuel.totalfuelCons;
                    chartInfo.totalDistance=runAvgfuel.totalDistance;
                    chartInfo.speed=runAvgfuel.speed;
                    chartInfo.drivingTime=(TravelMgr.Companion.getAve().runTime+(ctime-runAvgfuelAve.lastTime))/1000;
                    chartInfo.avefuelCons=runAvgfuel.run_avgfuel;
                    chartInfo.rev=runAvgfuel.rev ;
                    chartInfo.currFuelCons=runAvgfuel.runInstant;
                    TravelMgr.Companion.getChartInfos().add(chartInfo);
                    TravelMgr.Companion.getAve().runTime+=(ctime-runAvgfuelAve.lastTime)   ;
                    TravelMgr.Companion.getAve().speedAll=runAvgfuelAve.speedAll+m.speed;
                    TravelMgr.Companion.getAve().speedCount=runAvgfuelAve.speedCount+1;
                    calcAve(runAvgfuelAve.lastTime, runAvgfuelAve, ctime, m.coeff, m.x34, m.speed, runAvgfuel.avgOilCMD, request, m);

                    runAvgfuelAve.lastTime = ctime;
                    runAvgfuelAve.rev=m.rev;
                    runAvgfuelAve.coolant=runAvgfuel.coolant;
                    runAvgfuelAve.temperatureMax=Math.max(runAvgfuelAve.temperatureMax,runAvgfuelAve.coolant);
                    runAvgfuelAve.speedMax=Math.max(runAvgfuelAve.speedMax,m.speed);
                    runAvgfuelAve.rpmMax=Math.max(runAvgfuelAve.rpmMax,m.rev);
                    if (!TravelMgr.Companion.getRecording()){
                        //非录制状态下，判断是否速度大于0且是否有行程
                        if (m.speed>0&&runAvgfuelAve.totalDistance>0.01f){
                            TravelMgr.Companion.getIns().beginTravel();
                        }

                    } else {
                        // Caches the trip so far; it is restored at the next start if the app ends.
                        try {
                            TravelMgr.Companion.getIns().endTravel(false);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    // Rolling window: once 200 samples exist, a new array shifted left by one gets
                    // the newest sample at index 199; before that, samples fill index count.
                    if (runAvgfuel.count >= 200) {
                        RunAvgfuelModel datas[] = new RunAvgfuelModel[200];
                        System.arraycopy(MainApplication.mAvgDatas, 1, datas, 0, 199);
                        datas[199] = runAvgfuel;
                        MainApplication.mAvgDatas = datas;
                    } else {
                        MainApplication.mAvgDatas[runAvgfuel.count] = runAvgfuel;
                    }
                    runAvgfuel.count++;
                    // Mean seconds per sample. Example: drivingTime 62 after 31 samples gives 2.
                    // calcAve uses it as the interval when isSupplement is set.
                    runAvgfuel.avgCount = chartInfo.drivingTime / runAvgfuel.count;
                }
            } else {
                //车辆信息
                VehicleInfo vehicleInfo = null;
                result = content;
                if (BleConnector.getInstance().isConnected()) {
                    if ((vehicleInfo = ObdNewManager.getInstance().getObdImplment().GetVehicleInfo()) != null) {
                        RunAvgfuelModel runAvgfuel = MainApplication.runAvgfuel;
                        if (runAvgfuel == null) {
                            runAvgfuel = new RunAvgfuelModel();
                            MainApplication.runAvgfuel = runAvgfuel;
                        }

                        runAvgfuel.speed = (float) vehicleInfo.speed;
                        // Rounds raw/10 to a whole number, then divides by 100. Example: a raw
                        // 1234 becomes 123, then 1.23. The same scaling is used for voltage,
                        // distance and instant consumption.
                        runAvgfuel.run_avgfuel = (float) ((double) Math.round(vehicleInfo.avgConsumption / 10) / 100);
                        runAvgfuel.rev = vehicleInfo.rate;
                        runAvgfuel.coolant = vehicleInfo.coolant - 40;
                        runAvgfuel.battery = (float) ((double) Math.round(vehicleInfo.voltage / 10) / 100);
                        runAvgfuel.totalDistance = (float) ((double) Math.round(vehicleInfo.totalDistance / 10) / 100);
                        runAvgfuel.runInstant = (float) ((double) Math.round(vehicleInfo.oilConsumption / 10) / 100);
                        runAvgfuel.carState = vehicleInfo.carState;
                        // Fires only on the transition into carState 2; while it stays 2,
                        // lastCarState blocks repeats.
                        if (lastCarState == -1 && vehicleInfo.carState == 2) {
                            try {
                                String bindToken = "" + ObdNewManager.getInstance().getObdImplment().GetBindCode();
                                String serialNo = ObdNewManager.getInstance().getObdImplment().getSerialNo();
                                JSONObject jb = new JSONObject();
                                JSONObject data = new JSONObject();
                                data.put("travelType", 3);
                                data.put("deviceId", serialNo);
                                data.put("vehicleId", bindToken);
                                jb.put("data", data);
                                new VehicleMessage().WCB_syncTravel(jb);
                                BleCmdLogger.getInstance().writeLog("APPLog", "收到熄火指令==》 " + new Gson().toJson(jb));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            lastCarState = 2;
                        } else if (lastCarState == 2 && vehicleInfo.carState != 2) {
                            lastCarState = -1;
                        }
                        result = runAvgfuel;
                    }
                }
            }
            // Keeps the figures for the connected car's VIN, where get_run_avgfuel and
            // get_totalDistance read them.
            if (result instanceof RunAvgfuelModel) {
                // The VIN comes from the adapter object for a new VCI, and from readVin otherwise.
                String vin = ObdNewManager.getInstance().isNewVci() ? ObdNewManager.getInstance().getObdImplment().GetVehicleVIN() : ObdNewManager.getInstance().readVin(null);
                if (!TextUtils.isEmpty(vin)) {
                    ACache cache = ACache.get(MainApplication.getInstance());
                    cache.put(Constants.key_cache_run_avgfuel + vin, "" + ((RunAvgfuelModel) result).run_avgfuel);
                    cache.put(Constants.key_cache_totalDistance + vin, "" + ((RunAvgfuelModel) result).totalDistance);
                }
            }
            return result;
        }
    }

    /**
     * Integrates one interval ending at ctime into runAvgfuel. Moving, it adds fuel and distance
     * and recomputes the average and instant use. Idling with rev above 0, it creeps the average
     * up. Otherwise it marks the engine as stopped. Stopped time is kept in stopSpTime so later
     * formulas can exclude it.
     */
    private void calcAve(long itime, RunAvgfuelModel runAvgfuel, long ctime, float coeff, final float x34, final float speed, MatchAvgOilCmd.AvgOilCMD avgOilCMD, TaskModel request, OilLogModel m) {
        // With command Zero the model is left untouched.
        if (avgOilCMD != MatchAvgOilCmd.AvgOilCMD.Zero) {
            if (speed > 0) {
                long currentTimeMillis = System.currentTimeMillis();
                // Leaving the stopped state adds the stopped duration to stopSpTime.
                if (runAvgfuel.isStop) {
                    runAvgfuel.isStop = false;
                    runAvgfuel.stopSpTime += (currentTimeMillis - runAvgfuel.stopTime);
                }

                if (runAvgfuel.isIdling && runAvgfuel.totalDistance > 0) {
                    // Idle seconds divided by non-stopped minutes, times 0.1. Example: 120 s idle
                    // after 10 active minutes adds 1.2 to run_avgfuel. The idle seconds use long
                    // division, so fractions of a second are dropped.
                    float tFuel = ((currentTimeMillis - runAvgfuel.idling) / 1000) / (((ctime - runAvgfuel.startTime - runAvgfuel.stopSpTime) / 1000f) / 60f) * 0.1f; //怠速结束时，输出怠速燃油量
                    runAvgfuel.run_avgfuel+=tFuel;
                    runAvgfuel.isIdling = false;
                }
                float t = (runAvgfuel.isSupplement?MainApplication.runAvgfuel.avgCount:(ctime - itime)/1000f) / 3600f; //毫秒转换成小时
                float m_temp = t * speed; //当前车速换算的时间的汽车行驶距离
                // Converts the matched coefficient into a fuel rate using the 0x34 value; m keeps
                // it for logging.
                float act_coeff = coeff / (14.64f * x34 * 0.725f) * 3.6f;
                m.CoefficientFuelOil=act_coeff;
                // Averages the previous and current rates and multiplies by t, a trapezoid step.
                // The current rate is then stored for the next step.
                float tFuel2 = (runAvgfuel.coefficientFuelOil + act_coeff) / 2 * t * 1.0f;
                runAvgfuel.coefficientFuelOil = act_coeff;
                m.currCons = runAvgfuel.totalfuelCons;
                m.TotalfuelCons = (runAvgfuel.totalfuelCons += tFuel2);
                m.currentDistance = runAvgfuel.totalDistance;
                m.totalDistance = (runAvgfuel.totalDistance += m_temp);
                runAvgfuel.lastTime = ctime;

                //正常行驶
                if (runAvgfuel.totalDistance > 0.001f) {
                    if (Math.abs(getCarDisplace(request)-1.5f)<0.00001){
                        ratio=1.302222f;
                    }
                    // Example: fuel 0.5 over distance 6 with ratio 1.002222 gives 0.5/6 = 0.0833,
                    // divided by the ratio gives 0.0832, times 100 gives about 8.31.
                    m.run_avgfuel = runAvgfuel.run_avgfuel = (runAvgfuel.totalfuelCons / runAvgfuel.totalDistance) / ratio  * 100;
                    if (TravelMgr.Companion.getAve()!=null){
                        TravelMgr.Companion.getAve().run_avgfuel=m.run_avgfuel;
                    }

                    m.speed = speed;
                    runAvgfuel.totalDistance = m.totalDistance;
                    // A near-zero distance step forces instant use to 0, so there is no division
                    // by zero.
                    if (Math.abs(m_temp) < 0.00001) {
                        runAvgfuel.runInstant = 0;
                    } else {
                        runAvgfuel.runInstant = ((act_coeff * t) * 1.0f / m_temp) * 100;
                    }
                }
            } else if (runAvgfuel.rev > 0) {
                //怠速
                long currentTimeMillis = System.currentTimeMillis();
                if (runAvgfuel.isStop) {
                    runAvgfuel.isStop = false;
                    runAvgfuel.stopSpTime += (currentTimeMillis - runAvgfuel.stopTime);
                }
                if (!runAvgfuel.isIdling) {
                    runAvgfuel.idling = currentTimeMillis;
                    runAvgfuel.isIdling = true;
                }
                // Minutes of engine time since startTime, excluding stopped time.
                long ft = (currentTimeMillis - runAvgfuel.startTime - runAvgfuel.stopSpTime) / 1000 / 60;
                // Each time idling has lasted at least ft seconds, 0.1 is added (capped at 30) and
                // the idle clock restarts. After 5 active minutes, that is every 5 s. While ft is
                // 0, it is every call.
                if ((currentTimeMillis - runAvgfuel.idling) / 1000 >= ft) {
                    if (runAvgfuel.run_avgfuel + 0.1f >= 30) {
                        runAvgfuel.run_avgfuel = 30;
                    } else {
                        runAvgfuel.run_avgfuel += 0.1;
                    }
                    runAvgfuel.idling = currentTimeMillis;
                }
            } else {
                // 熄火
                if (!runAvgfuel.isStop) {
                    // Only the first stopped sample records stopTime, so the full stopped span is
                    // measured.
                    runAvgfuel.isStop = true;
                    runAvgfuel.stopTime = System.currentTimeMillis();
                }
            }
            // 30 is the ceiling for the average in every branch.
            if (runAvgfuel.run_avgfuel > 30) {
                runAvgfuel.run_avgfuel = 30;
            }
        }
    }

    /**
     * 计算系数
     */
    private float matchOilCoeff(RunAvgfuelModel runAvgfuel, MatchAvgOilCmd.AvgOilCMD avgOilCMD, TaskModel request, float rev, OilLogModel m) {
        // Command ONE uses the 0x10 value directly. Other commands combine the displacement, the
        // 0x0b factor (read only for TWO and Four, otherwise 1) and rpm. In supplement mode, the
        // value cached on the previous live call is returned instead of reading.
        if (avgOilCMD == AvgOilCMD.ONE) {
            //使用Cmd(10)
            if (runAvgfuel.isSupplement){
                return runAvgfuel.x010;
            }
            float dataAt10 = coeffFromCmd16();
            runAvgfuel.x010 = dataAt10;
            m.x10 = dataAt10;
            return dataAt10;
        } else {
            float commFactor=1;
            if (runAvgfuel.isSupplement){
                commFactor=runAvgfuel.x00B;
            }else {
                if (avgOilCMD==MatchAvgOilCmd.AvgOilCMD.TWO || avgOilCMD == AvgOilCMD.Four) {
                    commFactor = runBleCmd((byte) 0x0b, 1);
                    runAvgfuel.x00B = commFactor;
                }
            }
            float displace=1;
            if (runAvgfuel.isSupplement){
                displace=runAvgfuel.displace;
            }else {
                displace = getCarDisplace(request);
                runAvgfuel.displace = displace;
            }
            m.displacement = displace;
            if (avgOilCMD == AvgOilCMD.TWO) {
                if (runAvgfuel.isSupplement){
                    return runAvgfuel.switch4;
                }
                float inTakeWithCmd11=coeffWithIntake(displace,commFactor,rev,m);
                runAvgfuel.switch4 = inTakeWithCmd11;
                return inTakeWithCmd11;
            } else if (avgOilCMD == AvgOilCMD.Three) {
                if (runAvgfuel.isSupplement){
                    return runAvgfuel.switch5;
                }
                float inTakeWithCmd11=coeffWithIntakeAndCmd11(displace, rev, m);
                runAvgfuel.switch5 = inTakeWithCmd11;
                return inTakeWithCmd11;

            } else if (avgOilCMD == AvgOilCMD.Four) {
                if (runAvgfuel.isSupplement){
                    return runAvgfuel.switch3;
                }
                float coeffFromCmd4And15=coeffFromCmd4And15(displace, commFactor, rev, m);
                runAvgfuel.switch3 = coeffFromCmd4And15;
                return coeffFromCmd4And15;
            } else if (avgOilCMD == AvgOilCMD.Five) {
                if (runAvgfuel.isSupplement){
                    return runAvgfuel.switch2;
                }
                //使用cmd(67)计算质量
                float coeffFromCmd67=coeffFromCmd67(displace, rev, m);
                runAvgfuel.switch2 = coeffFromCmd67;
                return coeffFromCmd67;
            } else {
                // Any unmatched command, including Zero, yields 0.
                return 0;
            }
        }
    }

    /**
     * Returns the engine displacement from the request's "displace" parameter, or 2 when it is
     * absent, empty or unparseable.
     */
    private float getCarDisplace(TaskModel parent) {
        float displacement = 2f;
        try {
            if (parent != null && parent.parameter != null) {
                JSONObject parameter = (JSONObject) parent.parameter;
                if (parameter.has("displace")) {
                    String displace = parameter.getString("displace");
                    if (!TextUtils.isEmpty(displace)) {
                        // Keeps only digits, dots and parentheses, so "1.5T" parses as 1.5. Any
                        // parse failure is swallowed and leaves 2.
                        displacement = Float.parseFloat(displace.replaceAll("[^(0-9).]", ""));
                    }
                }
            }
        } catch (Exception e) {
        }
        return displacement;
    }

    /**
     * 查模式10的数据
     */
    private float coeffFromCmd16(){
       // Default 1 when 0x10 can't be read.
       return runBleCmd((byte)0x10, 1);
    }

    /**
     * 使用CMD(67)计算质量
     */
    private float coeffFromCmd67(float displacement,float rev , OilLogModel m){
        // Default 1 when 0x43 can't be read. Example: displacement 2, load 50 and rev 1200 give 2
        // × 1.184 × 0.5 × 10 = 11.84.
        float load = runBleCmd((byte)0x43, 1);
        m.x43 = load;
        //排量*1.184*43数据/100*发动机转速（rev）/120
        return ( displacement * 1.184f * load / 100f * rev / 120f);
    }

    /**
     * cmd(4)*cmd(15)的数据计算起质量
     */
    private float coeffFromCmd4And15(float displacement, float commFactor, float rev, OilLogModel m){
        float dataAt00_04 = runBleCmd((byte) 0x04);
        m.x04 = dataAt00_04;
        // A zero reading is treated as 100, so the load factor becomes 0.85 rather than 0.75.
        float real_cmd4_data = Math.abs(dataAt00_04) < 0.00001 ? 100 : dataAt00_04;

        // Default 0 when 0x0f is unavailable, so the divisor becomes 273.15.
        float dataAt00_0f = runBleCmd((byte) 0x0f);
        m.x0f = dataAt00_0f;
        //负荷系数：cmd(4)数据不大于50时为0.75，否则为(cmd(4)*0.1+75)/100
        return (commFactor / (dataAt00_0f + 273.15f)) * 29f / 8.3145f
                * rev / 60f * displacement / 2f * (real_cmd4_data <= 50f ? 0.75f : (75f + real_cmd4_data * 0.1f) / 100f);
    }

    /**
     * cmd(104)+cmd(11)的数据计算起质量
     */
    private float coeffWithIntake(float displacement, float commFactor, float rev, OilLogModel m) {
        float dataAt10_0x68 = runIntakeAir((byte) 0x68);
        m.x68 = dataAt10_0x68;

        float dataAt00_04 = runBleCmd((byte) 0x04);
        m.x04 = dataAt00_04;
        float real_cmd4_data = Math.abs(dataAt00_04) < 0.00001 ? 100 : dataAt00_04;

        //判断发动机负载值是否已读取到
        boolean isHasCMD4Data = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(toIids((byte) 0x04).toLowerCase());
        // Example: a 0x04 value of 80 gives (75 + 8) / 100 = 0.83.
        float cmd4_real = isHasCMD4Data && !(real_cmd4_data <= 50f) ? (75f + real_cmd4_data * 0.1f) / 100f : 0.75f;
        // Without a usable 0x04 value the load factor is neutral (1) rather than 0.75.
        if (!isHasCMD4Data || Math.abs(dataAt00_04) < 0.00001) {
            cmd4_real = 1;
        }

        boolean isHasCMD12Data = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(toIids((byte) 0x0c).toLowerCase());

        // When 0x0c is not streamed, rpm is replaced by 1.
        return (commFactor /  (dataAt10_0x68 + 273.15f)) * 29f / 8.3145f * (isHasCMD12Data ? rev : 1) / 60f * displacement / 2f * cmd4_real;
    }


    /**
     * cmd(104)+cmd(11)的数据计算起质量
     */
    private float coeffWithIntakeAndCmd11(float displacement, float rev, OilLogModel m){
        float dataAt10_0x68 = runIntakeAir((byte) 0x68);
        m.x68 = dataAt10_0x68;
        // Unlike coeffWithIntake, this reads the 0x0b factor itself, with default 1.
        float dataAt10_0x0B = runBleCmd((byte) 0x0b, 1);

        float dataAt00_04 = runBleCmd((byte) 0x04);
        m.x04 = dataAt00_04;
        float real_cmd4_data = Math.abs(dataAt00_04) < 0.00001 ? 100 : dataAt00_04;

        //判断发动机负载值是否已读取到
        boolean isHasCMD4Data = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(toIids((byte) 0x04).toLowerCase());
        // No neutral fallback here: a missing 0x04 stream gives 0.75, and a zero reading gives
        // 0.85 through the substitution with 100.
        float cmd4_real = isHasCMD4Data && !(real_cmd4_data <= 50f) ? (75f + real_cmd4_data * 0.1f) / 100f : 0.75f;

        boolean isHasCMD12Data = MainApplication.keyStreams != null && MainApplication.keyStreams.contains(toIids((byte) 0x0c).toLowerCase());

        return (dataAt10_0x0B /  (dataAt10_0x68 + 273.15f)) * 29f / 8.3145f * (isHasCMD12Data ? rev : 1) / 60f * displacement / 2f * cmd4_real;
    }

    /**
     * 执行CMD
     */
    private float runBleCmd(byte cmd, float defaultValue) {
        // Falls back to defaultValue unless the adapter is connected and the command is listed in
        // keyStreams.
        if (BluetoothHelper.getInstance().isConnect()) {
            String iids = isExistCMD(cmd);
            if (iids != null) {
                return runBleCmd(iids, cmd, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * 检查CMD是否可读取
     */
    private String isExistCMD(byte cmd){
        // The lowercase form is used only for the keyStreams lookup; the original form is returned
        // for the query.
        String iids = toIids(cmd);
        if (MainApplication.keyStreams != null && MainApplication.keyStreams.contains(iids.toLowerCase())) {
            return iids;
        }
        return null;
    }

    private float runBleCmd(String iids, byte cmd, float defaultValue) {
        return runBleCmd(iids, cmd, defaultValue, "", "");
    }

    private float runBleCmd(String iids, byte cmd, float defaultValue, String des, String unit) {
        // A null or unparseable reply leaves defaultValue unchanged.
        String value = ObdNewManager.getInstance().queryFlowItem(ObdNewManager.ObdItem.convertString2Iids(iids), null);
        if (value != null) {
            try {
                defaultValue = Float.parseFloat(value);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    private float runBleCmd(byte cmd) {
        // Default 0, unlike the calls that pass 1 explicitly.
        return runBleCmd(cmd, 0);
    }

    private float runIntakeAir(byte cmd) {
        // cmd only gates availability; the value always comes from getInAirTemperature. It is 0
        // when the adapter is disconnected, the command is unlisted, or the reply is empty or
        // unparseable.
        if (BluetoothHelper.getInstance().isConnect()) {
            String iids = isExistCMD(cmd);
            if(iids != null){
                float defaultValue = 0;
                String value = ObdNewManager.getInstance().getInAirTemperature();
                if(!TextUtils.isEmpty(value)){

                    try {
                        defaultValue = Float.parseFloat(value);
                    }catch (Exception e){
                    }
                }
                return defaultValue;
            }
        }
        return 0;
    }

    @Override
    public BaseModel<Object> getBase() {
        return mBase;
    }
}
