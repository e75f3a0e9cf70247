/*
 * Serves trip queries from the Cordova layer, dispatching on "func" and reading the signed-in user
 * from the "user" JSON cached in ACache. Each handler looks the user up, queries trips through
 * DBManage, enriches or aggregates them, and replies once with a BaseModel or JSONObject. The
 * reply's code is 0 when data was found and 1 otherwise.
 */
package com.draronex.msg

import com.google.gson.Gson
import com.draronex.ad10.MainApplication
import com.draronex.common.ACache
import com.draronex.common.db.DBManage
import com.draronex.manager.PerformanData
import com.draronex.manager.TravelEntity
import com.draronex.model.BaseModel
import com.draronex.model.Car
import com.draronex.model.TripMonth
import com.draronex.model.User
import com.draronex.utils.LogUtil
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.json.JSONArray
import org.json.JSONObject

class TripMessage : BaseMessage() {

    override fun execute(args: CordovaArgs?) {
        args?.let {
            // There is no try/catch here: a missing "func" or "data" key throws JSONException out
            // of execute. An unknown func is only logged, so the caller gets no reply.
            when (it.getJSONObject(0).getString("func")) {
                "getMonthStatistics" -> funGetMonthStatistics(it.getJSONObject(0).getString("data"))
                "getDataByMonth" -> funGetDataByMonth(it.getJSONObject(0).getJSONObject("data"))
                "getMonth" -> funGetMonth()
                "getTripDetails" -> getTripDetails(it.getJSONObject(0).getString("data"))
                else -> {
                    //不存在的方法
                    LogUtil.i("TravelManager", "execute: ${it.getJSONObject(0).getString("func")}")
                }
            }
        }
    }

    /**
     * Finds the trip with this id for the cached user and attaches its route list, the first car
     * row, the first performance row and the chart list. A default Car or PerformanData stands in
     * when no row exists.
     */
    private fun getTripDetails(tripId: String?) {
        tripId?.let {
            val acache = ACache.get(MainApplication.getInstance())
            val gson = Gson()
            val userStr = acache.getAsString("user")
            // If nothing is cached under "user", user is null and no trip matches.
            val user = gson.fromJson(userStr, User::class.java)

            val db = DBManage()
            val data = db.queryTravelID("schedule", user?.userid.orEmpty(), it)
            val response = BaseModel<Any>()
            response.code = if (data.isEmpty()) 1 else 0
            response.msg = if (data.isEmpty()) "FAIL" else "SUCCESS"
            if (data.isNotEmpty()) {
                val entity = data.first()
                val routeList = db.queryRoute("route", it)
                entity.route = routeList
                //车辆信息
                val carData = db.queryCarInfo("carInfo", it)
                //当前车辆
                val thisCar = carData.firstOrNull {
                    true
                } ?: Car()
                entity.carInfo = thisCar

                //性能数据
                val performanData = db.queryPerformanData("performanData", it)
                val performanDataData = performanData.firstOrNull {
                    true
                } ?: PerformanData()
                entity.performanData = performanDataData

                //图表信息
                val chartInfos = db.queryChartInfo("chartInfo", it)
                entity.chartInfos = chartInfos

                response.data = entity
            }
            setResult(response)
        }
    }

    /**
     * Lists the month's trips for the user, each with the user and its first car attached. Trips
     * whose startTime shares the same first 16 characters are collapsed, and the rest are ordered
     * by highest _ID first.
     */
    private fun funGetDataByMonth(data: JSONObject?) {
        data?.let {
            val db = DBManage()
            val acache = ACache.get(MainApplication.getInstance())
            val gson = Gson()

            val userStr = acache.getAsString("user")
            val user = gson.fromJson(userStr, User::class.java)
            val month = data.optString("month")
            val response = BaseModel<Any>()
            //用户数据
            val userData = db.queryUser("userInfo", user?.userid.orEmpty())
            // If the user row is missing, a default User is used, and no trip matches its empty
            // userid.
            val userInfo = userData.firstOrNull {
                true
            } ?: User()
            // 行程数据
            val data1 = db.queryTravel("schedule", userInfo.userid.orEmpty(), month)
            // 添加关联信息
            data1.forEach {
                it.userInfo = userInfo
                //车辆信息
                val carData = db.queryCarInfo("carInfo", it._ID)
                //当前车辆
                val thisCar = carData.firstOrNull{
                    true
                } ?: Car()
                // 绑定车辆信息
                it.carInfo = thisCar
            }
            //去重
            val uniqueMap = HashMap<String, TravelEntity>()
            for (item in data1) {
                // Keeps only the first trip seen for each prefix. startTime needs at least 16
                // characters, or substring throws.
                val startTimePrefix = item.startTime.substring(0..15)
                if (startTimePrefix !in uniqueMap) {
                    uniqueMap[startTimePrefix] = item
                }
            }
            // 将结果转换回列表
            val filteredList = ArrayList(uniqueMap.values)
            // 按 ID 降序
            filteredList.sortWith { p1, p2 ->
                if (p1._ID > p2._ID) -1 else if (p1._ID == p2._ID) 0 else 1
            }

            // An empty result gives code 1, null data and total 0.
            response.code = if (filteredList.isEmpty()) 1 else 0
            response.msg = if (filteredList.isEmpty()) "FAIL" else "SUCCESS"
            response.data = if (filteredList.isEmpty()) null else filteredList
            response.total = if (filteredList.isEmpty()) 0 else filteredList.size
            setResult(response)
        }
    }

    /**
     * data is the month string; it becomes yearMonth of the TripMonth reply.
     */
    private fun funGetMonthStatistics(data: String?) {
        data?.let {
            val acache = ACache.get(MainApplication.getInstance())
            val gson = Gson()
            val userStr = acache.getAsString("user")
            val user = gson.fromJson(userStr, User::class.java)

            val db = DBManage()
            val userData = db.queryUser("userInfo", user?.userid.orEmpty())
            val userInfo = userData.firstOrNull {
                true
            } ?: User()
            val data = db.queryTravel("schedule", userInfo.userid.orEmpty(), it)

            val response = BaseModel<Any>()
            response.code = if (data == null || data.isEmpty()) 1 else 0
            response.msg = if (data == null || data.isEmpty()) "FAIL" else "SUCCESS"
            if (data != null && data.isNotEmpty()) {
                var odometer = 0.0f //行驶总里程
                var monthOilConsumption = 0.0f //总油耗
                var averOilConsumption = 0.0f //月平均油耗
                // Mileage, oilConsumption and oilConsumptionH must be non-null on every trip,
                // otherwise !! throws. With oilConsumptionH of 6, 8 and 10 over three trips, the
                // average is 24 / 3 = 8.
                data.forEach { // 行程数据
                    odometer += it.mileage!!
                    // 本月总计油耗 -- 行程油耗求和
                    monthOilConsumption += it.oilConsumption!!
                    averOilConsumption += it.oilConsumptionH!!
                }
                // 本月平均油耗 -- 各行程 oilConsumptionH 之和 / 行程次数
                averOilConsumption /= data.size
                response.data = TripMonth(it, data.size,odometer,monthOilConsumption,averOilConsumption)
            } else {
                response.data = null
            }
            setResult(response)
        }
    }

    /**
     * Lists the distinct months in which the user has trips. Unlike the other handlers, a missing
     * user row skips the query entirely and yields an empty array with code 1.
     */
    private fun funGetMonth() {
        val acache = ACache.get(MainApplication.getInstance())
        val gson = Gson()
        val userStr = acache.getAsString("user")
        val user = gson.fromJson(userStr, User::class.java)

        val db = DBManage()
        val userData = db.queryUser("userInfo", user?.userid.orEmpty())
        val userInfo = userData.firstOrNull {
            true
        } ?: null
        val data = userInfo?.let { db.queryTravel("schedule", it.userid) }

        val uniqueMap = JSONArray()
        // 去重后的月份
        val months = HashSet<Any?>()
        if (data != null && !data.isEmpty()) {
            for (item in data) {
                val startTimePrefix = item.month
                // A HashSet drops duplicate months but keeps no order, so the order of months in
                // the array is not fixed.
                months.add(startTimePrefix)
            }
            for (month in months) {
                uniqueMap.put(month)
            }
        }
        val response = JSONObject()
        // An empty array still goes out as data, with code 1 and FAIL.
        response.put("code", if (uniqueMap.length() > 0) 0 else 1)
        response.put("msg", if (uniqueMap.length() > 0) "SUCCESS" else "FAIL")
        response.put("data", uniqueMap)
        setResult(response)
    }

    override fun Init(callbackContext: CallbackContext?) {
    }
}
