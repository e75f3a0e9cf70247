/*
 * Monthly trip summary that TripMessage builds from one month's trips.
 */
package com.draronex.model

data class TripMonth(
    var yearMonth: String,
    var drivingCount : Int,
    var odometer : Float,
    var monthOilConsumption : Float,
    var averOilConsumption : Float
)
