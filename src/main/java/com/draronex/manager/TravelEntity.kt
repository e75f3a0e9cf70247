/*
 * Carries the full record of one trip: its ID, addresses, start time and month, distance, fuel
 * figures, driving time, peak readings, GPS route points, chart samples, and the car and user. The
 * whole object can be turned into JSON with Gson. The route and chart lists are copy-on-write, so
 * points can be appended while other code iterates over them.
 */
package com.draronex.manager

import com.google.gson.Gson
import com.draronex.model.Car
import com.draronex.model.ChartInfo
import com.draronex.model.User
import java.util.concurrent.CopyOnWriteArrayList

class TravelEntity {
    var _ID:String = ""
    var averVelocity: Float = 0.0f
    var carInfo: Car=Car()
    var chartInfos:CopyOnWriteArrayList<ChartInfo> = CopyOnWriteArrayList<ChartInfo>()
    var drivingTime:Long = 0L
    var endAddress:String = ""
    var mileage:Float = 0.0f
    var oilConsumption:Float = 0.0f
    var oilConsumptionH:Float= 0.0f
    var performanData= PerformanData()
    var route = CopyOnWriteArrayList<Route>()
    var startAddress: String = ""
    var startTime:String = ""
    var month:String = ""
    var userInfo= User()

    /**
     * Resets the scalar fields, car, user and peak readings, but leaves _ID, month, route and
     * chartInfos as they are.
     */
    fun clear() {
        averVelocity = 0.0f
        carInfo = Car()
        drivingTime = 0
        endAddress = ""
        mileage = 0.0f
        oilConsumption = 0.0f
        oilConsumptionH = 0.0f
        performanData = PerformanData()
        startAddress = ""
        startTime = ""
        userInfo = User()
    }

    fun toJson():String {
        return Gson().toJson(this)
    }

    //初始化静态内部类singleon
    companion object {
        /**
         * The shared instance is created lazily on the first read of ins, when the JVM initializes
         * Inner.
         */
        private object Inner {
            val singleon = TravelEntity()
        }
        val ins: TravelEntity
            get() = Inner.singleon
    }
}
