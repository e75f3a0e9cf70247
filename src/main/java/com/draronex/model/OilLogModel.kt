/*
 * Plain mutable holder for fuel-consumption, speed and distance values, with no logic of its own.
 * @JvmField exposes each property as a public Java field, so Java callers read and write it
 * directly without getters or setters.
 */
package com.draronex.model

class OilLogModel {
    @JvmField var index = 0
    @JvmField var type = 0

    @JvmField var coeff = 0f
    @JvmField var speed = 0f
    @JvmField var rev = 0f
    @JvmField var CoefficientFuelOil = 0f
    @JvmField var displacement = 0f

    @JvmField var daishu: Long = 0
    @JvmField var run_avgfuel = 0f
    @JvmField var run_instant = 0f
    @JvmField var TotalfuelCons = 0f
    @JvmField var currCons = 0f
    @JvmField var streamsCount = 0
    @JvmField var startTime = 0f
    @JvmField var currentDistance = 0f
    @JvmField var totalDistance = 0f
    @JvmField var LastTime: Long = 0

    @JvmField var x10 = 0f
    @JvmField var x34 = 0f
    @JvmField var x68 = 0f
    @JvmField var x6F = 0f
    @JvmField var x04 = 0f
    @JvmField var x0f = 0f
    @JvmField var x0b = 0f
    @JvmField var x43 = 0f
}
