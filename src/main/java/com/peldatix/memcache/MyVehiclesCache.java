/*
 * Stores each user's vehicles in the MMKV file "myvehicles". The user name key holds a HashMap
 * from vehicle UUID to its description string, and the key made of the user name plus "curVehicle"
 * holds the current vehicle's description. Each add, update and delete reads the whole map,
 * changes it in memory and writes it back whole. The current-vehicle entry is kept apart, so
 * deleting a car leaves it in place until delCurrentVehicle is called.
 */
package com.peldatix.memcache;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyVehiclesCache {
    private MemFileCache mMemFileCache;
    private static MyVehiclesCache instance = null;
    /**
     * Each instance opens the "myvehicles" file, so all vehicle data for all users shares one
     * file.
     */
    private MyVehiclesCache(){
        mMemFileCache = new MemFileCache("myvehicles");
    }

    /**
     * Creates the single instance on first use, checking again under the class lock.
     */
    public static MyVehiclesCache getInstance(){
        if(null == instance) {
            synchronized (MyVehiclesCache.class) {
                if (null == instance) {
                    instance = new MyVehiclesCache();
                }
            }
        }
        return instance;
    }

    /**
     * 得到用户名下的所有车辆
     * @param strUserName   用户名
     * @return 用户名下所有车辆，其中first：车辆UUID   second：车辆JSON描述
     */
    public List<Pair<String, String>> getAllCars(String strUserName) {
        if (strUserName == null) {
            return null;
        }
        // Null, not an empty list, when the user has no map; delCar removes the key once the map
        // is empty, so a user whose last car was deleted also gets null.
        HashMap<String, String> map = mMemFileCache.getHashmap(strUserName, null);
        if (map == null) {
            return null;
        }
        List<Pair<String, String>> listPairs = new ArrayList<>();
        // Pair order follows HashMap iteration, not the order cars were added.
        for (Map.Entry<String,String> entry : map.entrySet()) {
            Pair<String, String> pair = new Pair<>(entry.getKey(), entry.getValue());
            listPairs.add(pair);
        }
        return listPairs;
    }

    /**
     * 添加一辆车到用户名下，注意：如果添加车辆成功后首次需要调用setCurrentVehicle接口才对；
     * 再有需要更新车辆则使用updateCar接口
     * @param strUserName   用户名
     * @param strUUID       车辆唯一标识
     * @param strData       车辆描述
     */
    public void addCar(String strUserName, String strUUID, String strData) {
        if ((strUserName == null) || strUUID == null || strData == null) {
            return;
        }
        // A missing map starts empty, so the first car creates the user's key, and an existing
        // UUID is overwritten, which is how updateCar reuses this method.
        HashMap<String, String> map = mMemFileCache.getHashmap(strUserName, null);
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(strUUID, strData);
        mMemFileCache.putMap(strUserName, map);
        return;
    }

    /**
     * 更新已有车辆信息
     * @param strUserName   用户名
     * @param strUUID       车辆唯一标识
     * @param strData       车辆描述
     */
    public void updateCar(String strUserName, String strUUID, String strData) {
        this.addCar(strUserName, strUUID, strData);
    }

    /**
     * 删除用户名下车辆
     * @param strUserName   用户名
     * @param strUUID       车辆唯一标识
     * @return 返回删除的车辆描述，如果删除的车辆并不存在则返回空字符串
     */
    public String delCar(String strUserName, String strUUID) {
        String strData = "";
        if ((strUserName == null) || strUUID == null) {
            return strData;
        }
        HashMap<String, String> map = mMemFileCache.getHashmap(strUserName, null);
        if (map == null) {
            return strData;
        }
        // An unknown UUID leaves strData as "" and the map unchanged, yet the map is still written
        // back below.
        if (map.containsKey(strUUID)) {
            strData = map.get(strUUID);
            map.remove(strUUID);
        }

        // Removing the key instead of storing an empty map is what makes getAllCars return null
        // for a user with no cars.
        if (map.isEmpty()) {
            mMemFileCache.removeKey(strUserName);
        } else {
            mMemFileCache.putMap(strUserName, map);
        }
        return strData;
    }

    /**
     * 得到当前车辆
     * @param strUserName   用户名
     * @return  车辆描述，如果返回空字符串表示当前账号无车或者首次进入（需要去车库查找车辆首次调用此接口）
     */
    public String getCurrentVehicle( String strUserName) {
        if ((strUserName == null)) {
            return "";
        }
        // For user "user1" the key is "user1curVehicle"; setCurrentVehicle and delCurrentVehicle
        // build the same key.
        String strLastVehicleName = strUserName + "curVehicle";
        return mMemFileCache.getString(strLastVehicleName, "");
    }

    /**
     * 设置当前车辆
     * @param strUserName   用户名
     * @param strData       车辆描述
     */
    public void setCurrentVehicle( String strUserName, String strData) {
        if ((strUserName == null) || (strData == null)) {
            return;
        }
        // The description is stored as a plain string, separate from the car map, so updateCar
        // does not change it.
        String strLastVehicleName = strUserName + "curVehicle";
        mMemFileCache.putString(strLastVehicleName, strData);
    }

    /**
     * 设置当前车辆为无车辆，比如车辆全部删除后需要调用，那么下次进去的时候
     * getCurrentVehicle相当于初次进入，去车库里面获取车辆
     * @param strUserName   用户名
     */
    public void delCurrentVehicle( String strUserName) {
        if ((strUserName == null)) {
            return;
        }
        String strLastVehicleName = strUserName + "curVehicle";
        mMemFileCache.removeKey(strLastVehicleName);
    }

}
