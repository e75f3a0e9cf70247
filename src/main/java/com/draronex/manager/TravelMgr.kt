/*
 * Records a trip from start to finish. beginTravel makes a fresh TravelEntity, takes the start
 * time from the shared fuel model in ave, and starts GPS, whose callback appends route points to
 * that entity. endTravel fills the entity from the cached user and vehicle, ave and the shared
 * chartInfos. If ave reports more than 0.5 of distance, it either writes the trip as rows in
 * several tables linked by the trip ID, or writes a JSON snapshot to the trip cache file. The
 * companion fields hold state shared across calls and set from outside, so ave and chartInfos must
 * be filled before endTravel runs.
 */
package com.draronex.manager

import android.content.Context
import android.location.Location
import android.text.TextUtils
import com.peldatix.memcache.MyTripCache
import com.peldatix.memcache.MyVehiclesCache
import com.google.gson.Gson
import com.draronex.ad10.MainActivity
import com.draronex.ad10.MainApplication
import com.draronex.common.ACache
import com.draronex.common.LocationHelper
import com.draronex.common.db.DBManage
import com.draronex.model.Car
import com.draronex.model.ChartInfo
import com.draronex.model.RunAvgfuelModel
import com.draronex.model.User
import com.draronex.utils.EntitiesUtils
import com.draronex.utils.LogUtil
import java.text.SimpleDateFormat
import java.util.concurrent.CopyOnWriteArrayList

class TravelMgr private constructor() {
    private val TAG:String = "TravelManager"
    /**
     * Stays null until beginTravel calls resetData, so route points and endTravel have nothing to
     * act on before a trip starts.
     */
    private var entity: TravelEntity? = null
    private var traveStartTime:Long = 0
    /**
     * Starts each endTravel as false and becomes true only when ave's totalDistance is over 0.5;
     * nothing is saved otherwise.
     */
    private var isTrue:Boolean = false

    companion object {
        var recording : Boolean = false
        var ave: RunAvgfuelModel? = null
        var user: User? = null
        var chartInfos: CopyOnWriteArrayList<ChartInfo>? = null

        private object Inner {
            val singleon = TravelMgr()
        }

        val ins: TravelMgr
            get() = Inner.singleon
    }

    fun findCacheUser(con: Context):User? {
        var str = ACache.get(con).getAsString("user")
        var jsonUser: User? = null
        // The elvis binds tighter than the comparison, so a null or empty cached string skips
        // parsing and yields null.
        if (str?.length ?: 0>0){
            jsonUser =  Gson().fromJson(str, User::class.java)
        }
        // Overwrites the shared user even when the result is null.
        user = jsonUser
        return jsonUser
    }

    private fun resetData() {
        entity = TravelEntity()
    }

    @Throws(IllegalAccessException::class)
    fun endTravel(isSaveDB: Boolean) {
        isTrue = false
        if(isSaveDB){
            MyTripCache.getInstance().deleteData()

            if(!recording){
                return
            }
            stopLocation()
            recording = false
        }

        val userActivity = MainApplication.getInstance()
        // Throws if the application instance is null.
        val user = findCacheUser(userActivity!!)
        if (null != user) {
            val cacheCurrentVehicle = MyVehiclesCache.getInstance().getCurrentVehicle(user.userid)
            val car = if (TextUtils.isEmpty(cacheCurrentVehicle)) Car()
            else Gson().fromJson(cacheCurrentVehicle, Car::class.java)
            entity?.let {
                it._ID  = System.currentTimeMillis().toString()
                //先取出本地缓存的用户信息
                user._id = user.userid
                it.userInfo = user
                it.carInfo = car
                // Shares the same list object as the companion chartInfos, so saveDataDB clearing
                // the trip's charts also empties the shared list.
                it.chartInfos = chartInfos ?: CopyOnWriteArrayList()
                // The Long millisecond value is formatted as a date; a start time of 0 gives the
                // epoch in local time.
                it.startTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(traveStartTime)
                it.month = SimpleDateFormat("yyyy-MM").format(traveStartTime)
                ave?.let {
                    run {
                        entity?.oilConsumption = it.run_avgfuel
                        entity?.mileage = it.totalDistance
                        // Converts run time from milliseconds to seconds by integer division, for
                        // example 125400 becomes 125.
                        entity?.drivingTime = it.runTime/1000
                        entity?.oilConsumptionH = it.run_avgfuel
                        // For example, speedAll 300 over speedCount 5 gives 60. A count of zero
                        // gives 0 instead of a float division by zero.
                        entity?.averVelocity =
                            if (it.speedCount<=0) {0f}
                            else {it.speedAll/it.speedCount}
                        // Replaces the average set above, so oilConsumption ends as the total fuel
                        // used, while oilConsumptionH keeps the average.
                        entity?.oilConsumption = it.totalfuelCons

                        // A distance of 0.4 leaves isTrue false, so the trip is neither saved nor
                        // cached. If ave is null, the same happens.
                        isTrue = it.totalDistance>0.5f

                        val obj = PerformanData()
                        obj.maxRouteSpeed = it.speedMax
                        obj.maxTemperature = it.temperatureMax
                        obj.maxVelocity = it.rpmMax
                        entity?.performanData = obj
                    }
                }

                LogUtil.i(TAG,"start ave type .... ")
                // Serialized before the branch but used only by the file path.
                val s = it.toJson()
                if(isTrue){
                    if(isSaveDB){
                        LogUtil.i(TAG, "start ave: " + it.userInfo.userid)
                        recording = false
                        saveDataDB(it, it)
                        // Starts a new fuel model so the next trip does not carry over this one's
                        // totals.
                        MainApplication.runAvgfuel = RunAvgfuelModel()
                    }else{
                        saveDataFile(s)
                    }
                }
            }
        }
    }

    private fun saveDataFile(json: String) {
        // Skips the write while the main activity is restarting.
        if(!MainActivity.getActivity().isRestart){
            MyTripCache.getInstance().writeData(json)
        }
        LogUtil.i(TAG, "save data local File !")
    }

    @Throws(IllegalAccessException::class)
    private fun saveDataDB(tragel: TravelEntity, travelOld: TravelEntity) {
        // endTravel passes the same object for both parameters. Rows are written first, then ave,
        // the charts and the route are cleared.
        saveDB(travelOld)

        ave = null
        tragel.chartInfos.clear()
        tragel.route.clear()
        LogUtil.i(TAG, "save db success ! ")
    }

    fun beginTravel() {
        LogUtil.i(TAG,"beginTravel")
        // Calling it again while recording keeps the current entity and its route and only
        // restarts location updates.
        if (!recording) {
            resetData()
            recording = true
        }
        // Uses ave's last time as the trip start, or 0 if ave is null.
        traveStartTime = ave?.lastTime ?: 0

        LocationHelper.isOpenTravel = true
        initLocation()
    }

    private fun stopLocation() {
        LocationHelper.getInstance().close()
    }

    fun lastLocation():Location? {//上次位置位置
         return LocationHelper.getInstance().reqLastLocation()
    }

    //定位gps
    private fun initLocation() {
        LocationHelper.getInstance().start(object : LocationHelper.CallBack {
            override fun onFailure() {
                LogUtil.i(TAG, "172 : onFailure ")
            }

            override fun doLocation(location: Location?) {
                // Null fixes are ignored. Each valid fix becomes one route point on the current
                // entity.
                if (location != null) {
                    LogUtil.i(TAG, "50: doLocation = " + location.getLatitude() + " y= " + location.getLongitude())

                    var route = Route()
                    route.latitude = location.latitude
                    route.longitude = location.longitude
                    entity?.route?.add(route)
                }
            }
        })
    }

    @Throws(IllegalAccessException::class)
    fun saveDB(entity: TravelEntity) {
        var travelId = entity._ID

        val insert = EntitiesUtils().get(entity)
        if (insert != null) {
            insert.put("userInfo", entity.userInfo.userid)
            DBManage().insert("schedule", insert)
        }

        var data: Map<String,Any?>?
        val performanData = entity.performanData
        if (performanData != null) {
            data = EntitiesUtils().get(performanData)
            data.apply {
                data.put("_ID", travelId)
            }
            DBManage().insert("performanData", data)
        }

        var insert1 = EntitiesUtils().get(entity.userInfo)
        insert1?.put("_ID", travelId)
        DBManage().insert("userInfo", insert1)

        // Writes one row per recorded GPS point.
        for (route in entity.route) {
            insert1 = EntitiesUtils().get(route)
            insert1?.put("_ID", travelId)
            DBManage().insert("route", insert1)
        }
        val carInfo = entity.carInfo
        if (carInfo != null) {
            data = EntitiesUtils().get(carInfo)
            if (data != null) {
                data.apply {
                    data.put("_ID", travelId)
                }
                DBManage().insert("carInfo", data)
            }
        }
        // Writes one row per chart sample.
        for (info in entity.chartInfos) {
            insert1 = EntitiesUtils().get(info)
            insert1?.put("_ID", travelId)
            DBManage().insert("chartInfo", insert1)
        }
    }
}
