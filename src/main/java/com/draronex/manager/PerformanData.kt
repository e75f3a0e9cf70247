/*
 * Holds a trip's peak engine speed, road speed and coolant temperature.
 */
package com.draronex.manager

class PerformanData() {
    var maxVelocity:Float = 0.0f //发动机转速
    var maxRouteSpeed:Float = 0.0f //驾驶速度
    var maxTemperature :Float= 0.0f //冷却水温
}
