/*
 * Maps app records to and from SQLite tables by table name, column name and string arguments.
 * Every method fetches the database from MainApplication.getInstance().getDB() on each call, and
 * the class keeps no state between calls. Writes take column-to-value maps and match rows by "_ID"
 * or by a caller-supplied where clause. Reads run one query, turn each cursor row into a model
 * object, close the cursor and return the list. Many numeric columns are read as text and parsed,
 * so a null or non-numeric stored value makes the parse throw out of the method.
 */
package com.draronex.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldatix.obdcore.WCBTravelModel;
import com.peldatix.obdcore.WCBTravelMonthModel;
import com.draronex.ad10.MainApplication;
import com.draronex.manager.PerformanData;
import com.draronex.manager.Route;
import com.draronex.manager.TravelEntity;
import com.draronex.model.Car;
import com.draronex.model.ChartInfo;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DBManage implements DBInterface{
    @Override
    public void insert(String tableName, Map<String, String> map) {
        SQLiteDatabase db=MainApplication.getInstance().getDB().getWritableDatabase();
        ContentValues values=new ContentValues();
        Iterator iterator=map.keySet().iterator();
        while(iterator.hasNext()) {
            String key=(String)iterator.next();
            if (key != null && map.get(key) != null) {
                String value = map.get(key);
                values.put(key, value);
            }
        }
        // The table name is logged before the insert and the outcome after it, so a failed insert
        // can be traced to its table.
        LogUtil.e("DBManage", "table --> "+tableName);
        long id=db.insert(tableName,null,values);
        LogUtil.d("DBManage", tableName+","+map.size()+" insert: "+(id<0)+",大于0才才成功");
    }

    @Override
    public void delete(String tableName, String ID) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        ContentValues values=new ContentValues();
        db.delete(tableName,"_ID=?",new String[]{ID});
    }

    @Override
    public void deleteTravel(String tableName, String where, String[] bindArgs) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        // delete returns the number of rows removed; this count is only logged and not returned to
        // the caller.
        int id = db.delete(tableName,where,bindArgs);
        LogUtil.d("DBManage", "delId  id = "+id+";大于0才才成功");
    }


    @Override
    public void change(String tableName, String ID, Map<String, String> map) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getWritableDatabase();
        ContentValues values =new ContentValues();
        Iterator iterator=map.keySet().iterator();
        while(iterator.hasNext()) {
            String key=(String)iterator.next();
            values.put(key, map.get(key));
        }
        db.update(tableName, values, "_ID=?", new String[]{ID});
    }

    public boolean isHaveRecord(String tableName, String where, String[] whereValue, String orderby) {
        SQLiteDatabase db = MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor = db.query(tableName, null, where, whereValue, null, null,orderby,null);
        // The cursor is closed on both branches before returning, because each call opens a new
        // cursor.
        if(cursor.moveToNext()){
            cursor.close();
            return true;
        }else {
            cursor.close();
            return false;
        }
    }

    @Override
    public List<WCBTravelMonthModel> queryTravelMonth(String tableName, String where, String[] whereValue) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tableName,null,where,whereValue,null,null,"month DESC",null);
        List<WCBTravelMonthModel> travelMonthList = new ArrayList<>();
        while(cursor.moveToNext()){
            WCBTravelMonthModel entity = new WCBTravelMonthModel();
            entity.setMonth(cursor.getString(cursor.getColumnIndex("month")));
            // consumption and mileage are stored as text and parsed here. A null cell makes
            // Float.parseFloat throw, and the exception leaves the method.
            entity.setConsumption(Float.parseFloat(cursor.getString(cursor.getColumnIndex("consumption"))));
            entity.setMileage(Float.parseFloat(cursor.getString(cursor.getColumnIndex("mileage"))));
            travelMonthList.add(entity);
        }
        cursor.close();
        return travelMonthList;
    }
    @Override
    public List<WCBTravelModel.RecordsDTO> queryNewTravel(String tableName, String where, String[] whereValue) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tableName,null,where,whereValue,null,null,"unitId DESC",null);
        List<WCBTravelModel.RecordsDTO> travelList = new ArrayList<>();
        while(cursor.moveToNext()){
            WCBTravelModel.RecordsDTO entity = new WCBTravelModel.RecordsDTO();
            entity.setMonth(cursor.getString(cursor.getColumnIndex("month")));
            // unitId, id and the sharp-event counters are read with getInt, while the times,
            // consumption, mileage and velocity are read as strings and parsed. A non-numeric
            // string in those parsed columns throws.
            entity.setUnitId(cursor.getInt(cursor.getColumnIndex("unitId")));
            entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
            // startTime and endTime must hold whole numbers that fit in a long; a decimal string
            // such as "1.5" makes Long.parseLong throw.
            entity.setStartTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("startTime"))));
            entity.setEndTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("endTime"))));
            entity.setConsumption(Float.parseFloat(cursor.getString(cursor.getColumnIndex("consumption"))));
            entity.setMileage(Float.parseFloat(cursor.getString(cursor.getColumnIndex("mileage"))));
            entity.setVelocity(Integer.parseInt(cursor.getString(cursor.getColumnIndex("velocity"))));
            entity.setSharpAcceleration(cursor.getInt(cursor.getColumnIndex("sharpAcceleration")));
            entity.setSharpDeceleration(cursor.getInt(cursor.getColumnIndex("sharpDeceleration")));
            entity.setSharpTurn(cursor.getInt(cursor.getColumnIndex("sharpTurn")));
            entity.setRaw(cursor.getString(cursor.getColumnIndex("raw")));
            entity.setVehicleId(cursor.getString(cursor.getColumnIndex("vehicleId")));
            entity.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
            entity.setUserid(cursor.getString(cursor.getColumnIndex("userid")));
            travelList.add(entity);
        }
        cursor.close();
        return travelList;
    }

    @Override
    public List<TravelEntity> queryTravel(String tablename,String ID,String month) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tablename,null,"userInfo=? and month=?",new String[]{ID,month},null,null,"_ID DESC",null);
        List<TravelEntity> travelList = new ArrayList<>();
        while(cursor.moveToNext()){
            TravelEntity entity = new TravelEntity();
            entity.set_ID(cursor.getString(cursor.getColumnIndex("_ID")));
            entity.setAverVelocity(Float.parseFloat(cursor.getString(cursor.getColumnIndex("averVelocity"))));
            entity.setDrivingTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("drivingTime"))));
            entity.setEndAddress(cursor.getString(cursor.getColumnIndex("endAddress")));
            entity.setMileage(Float.parseFloat(cursor.getString(cursor.getColumnIndex("mileage"))));
            entity.setOilConsumption(Float.parseFloat(cursor.getString(cursor.getColumnIndex("oilConsumption"))));
            entity.setOilConsumptionH(Float.parseFloat(cursor.getString(cursor.getColumnIndex("oilConsumptionH"))));
            entity.setStartAddress(cursor.getString(cursor.getColumnIndex("startAddress")));
            entity.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
            // Month is taken from the argument instead of the cursor, because the where clause
            // already guarantees the column equals it.
            entity.setMonth(month);
            travelList.add(entity);
        }
        cursor.close();
        return travelList;
    }
    @Override
    public List<TravelEntity> queryTravelID(String tablename,String ID,String elementID) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tablename,null,"userInfo=? and _ID=?",new String[]{ID,elementID},null,null,"_ID DESC",null);
        List<TravelEntity> travelList = new ArrayList<>();
        while(cursor.moveToNext()){
            TravelEntity entity = new TravelEntity();
            entity.set_ID(cursor.getString(cursor.getColumnIndex("_ID")));
            entity.setAverVelocity(Float.parseFloat(cursor.getString(cursor.getColumnIndex("averVelocity"))));
            entity.setDrivingTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("drivingTime"))));
            entity.setEndAddress(cursor.getString(cursor.getColumnIndex("endAddress")));
            entity.setMileage(Float.parseFloat(cursor.getString(cursor.getColumnIndex("mileage"))));
            entity.setOilConsumption(Float.parseFloat(cursor.getString(cursor.getColumnIndex("oilConsumption"))));
            entity.setOilConsumptionH(Float.parseFloat(cursor.getString(cursor.getColumnIndex("oilConsumptionH"))));
            entity.setStartAddress(cursor.getString(cursor.getColumnIndex("startAddress")));
            entity.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
            entity.setMonth(cursor.getString(cursor.getColumnIndex("month")));
            travelList.add(entity);
        }
        cursor.close();
        return travelList;
    }
    @Override
    public List<TravelEntity> queryTravel(String tablename,String ID) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tablename,null,"userInfo =?",new String[]{ID},null,null,null,null);
        List<TravelEntity> travelList = new ArrayList<>();
        while(cursor.moveToNext()){
            TravelEntity entity = new TravelEntity();
            entity.set_ID(cursor.getString(cursor.getColumnIndex("_ID")));
            entity.setAverVelocity(Float.parseFloat(cursor.getString(cursor.getColumnIndex("averVelocity"))));
            entity.setDrivingTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("drivingTime"))));
            entity.setEndAddress(cursor.getString(cursor.getColumnIndex("endAddress")));
            entity.setMileage(Float.parseFloat(cursor.getString(cursor.getColumnIndex("mileage"))));
            entity.setOilConsumption(Float.parseFloat(cursor.getString(cursor.getColumnIndex("oilConsumption"))));
            entity.setOilConsumptionH(Float.parseFloat(cursor.getString(cursor.getColumnIndex("oilConsumptionH"))));
            entity.setStartAddress(cursor.getString(cursor.getColumnIndex("startAddress")));
            entity.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
            entity.setMonth(cursor.getString(cursor.getColumnIndex("month")));
            travelList.add(entity);
        }
        cursor.close();
        return travelList;
    }

    @Override
    public List<User> queryUser(String tablename,String userInfo) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tablename,null,"userid=?",new String[]{userInfo},null,null,null,null);
        List<User> userList = new ArrayList<>();
        while(cursor.moveToNext()){
            User entity = new User();
            entity._ID = cursor.getString(cursor.getColumnIndex("_ID"));
            entity.email = cursor.getString(cursor.getColumnIndex("email"));
            entity.userid = cursor.getString(cursor.getColumnIndex("userid"));
            entity.name = cursor.getString(cursor.getColumnIndex("name"));
            entity.psw = cursor.getString(cursor.getColumnIndex("psw"));
            entity.region = cursor.getString(cursor.getColumnIndex("region"));
            entity.status = cursor.getString(cursor.getColumnIndex("status"));
            entity.token = cursor.getString(cursor.getColumnIndex("token"));
            userList.add(entity);
        }
        cursor.close();
        return userList;
    }

    @Override
    public CopyOnWriteArrayList<Route> queryRoute(String tablename, String index) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tablename,null,"_ID=?",new String[]{index},null,null,null,null);
        CopyOnWriteArrayList<Route> mRoutes=new CopyOnWriteArrayList<Route>();
        while(cursor.moveToNext()){
            String latitude=cursor.getString(cursor.getColumnIndex("latitude"));
            String longitude= cursor.getString(cursor.getColumnIndex("longitude"));
            Route routes=new Route();
            // Double.valueOf on a null coordinate throws, so each point row needs both coordinates
            // filled.
            routes.setLatitude(Double.valueOf(latitude));
            routes.setLongitude(Double.valueOf(longitude));
            mRoutes.add(routes);
        }
        cursor.close();
        return mRoutes;
    }

    @Override
    public List<Car> queryCarInfo(String tablename,String id) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();
        Cursor cursor=db.query(tablename,null,"_ID=?",new String[]{id},null,null,null,null);
        List<Car> carInfo=new ArrayList<>();
        while(cursor.moveToNext()){
            Car c=new Car();
            c.setUserid(cursor.getString(cursor.getColumnIndex("userid")));
            c.setVin(cursor.getString(cursor.getColumnIndex("vin")));
            c.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
            c.setBrand_en(cursor.getString(cursor.getColumnIndex("brand_en")));
            c.setModel(cursor.getString(cursor.getColumnIndex("model")));
            c.setModel_zn(cursor.getString(cursor.getColumnIndex("model_zn")));
            c.setModel_en(cursor.getString(cursor.getColumnIndex("model_en")));
            c.setYear(cursor.getString(cursor.getColumnIndex("year")));
            c.setDisplacement(cursor.getString(cursor.getColumnIndex("displacement")));
            c.setEnergy(cursor.getString(cursor.getColumnIndex("energy")));
            c.setEnergy_en(cursor.getString(cursor.getColumnIndex("energy_en")));
            c.setStandard(cursor.getString(cursor.getColumnIndex("standard")));
            c.setRegion(cursor.getString(cursor.getColumnIndex("region")));
            c.setUser(cursor.getString(cursor.getColumnIndex("user")));
            carInfo.add(c);
        }
        cursor.close();
        return carInfo;
    }

    @Override
    public List<PerformanData> queryPerformanData(String tablename,
                                                  String ID) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();

        Cursor cursor=db.query(tablename,null,"_ID=?",new String[]{ID },null,null,null,null);
        List<PerformanData> performanDatas = new ArrayList<>();
        while(cursor.moveToNext()){
            String _ID=cursor.getString(cursor.getColumnIndex("_ID"));
            float maxRouteSpeed=Float.valueOf(cursor.getString(cursor.getColumnIndex("maxRouteSpeed")));
            float maxTemperature= Float.valueOf(cursor.getString(cursor.getColumnIndex("maxTemperature")));
            float maxVelocity=Float.valueOf(cursor.getString(cursor.getColumnIndex("maxVelocity")));

            PerformanData data=new PerformanData();
            data.setMaxRouteSpeed(maxRouteSpeed);
            data.setMaxTemperature(maxTemperature);
            data.setMaxVelocity(maxVelocity);
            performanDatas.add(data);
        }
        cursor.close();
        return  performanDatas;
    }

    @Override
    public CopyOnWriteArrayList<ChartInfo> queryChartInfo(
            String tablename,String userId) {
        SQLiteDatabase db= MainApplication.getInstance().getDB().getReadableDatabase();


        // The userId argument is matched against the _ID column, not a user column.
        Cursor cursor=db.query(tablename,null,"_ID=?",new String[]{userId},null,null,null,null);
        CopyOnWriteArrayList<ChartInfo> chartInfos=new CopyOnWriteArrayList<ChartInfo>();
        while(cursor.moveToNext()){
                ChartInfo t=new ChartInfo();
                // These five columns are parsed outside the try, so a bad value in any of them
                // still throws out of the method.
                t.totalfuelCons=Float.valueOf(cursor.getString(cursor.getColumnIndex("totalfuelCons")));
                t.totalDistance=Float.valueOf(cursor.getString(cursor.getColumnIndex("totalDistance")));
                t.speed=Float.valueOf(cursor.getString(cursor.getColumnIndex("speed")));
                t.drivingTime=Float.valueOf(cursor.getString(cursor.getColumnIndex("drivingTime")));
                t.avefuelCons=Float.valueOf(cursor.getString(cursor.getColumnIndex("avefuelCons")));
                // rev and currFuelCons may be missing or unparsable; the row is kept either way
                try {
                    // If rev fails to parse, control jumps to the catch before currFuelCons is
                    // read. That leaves both fields at their defaults even when currFuelCons
                    // itself is valid.
                    t.rev= Float.valueOf(cursor.getString(cursor.getColumnIndex("rev")));
                    t.currFuelCons=Float.valueOf(cursor.getString(cursor.getColumnIndex("currFuelCons")));
                }catch (Exception e){
                    e.printStackTrace();
                }
                chartInfos.add(t);
        }
        cursor.close();
        return chartInfos;
    }

}
