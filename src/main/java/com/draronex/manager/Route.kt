package com.draronex.manager

/**
 * One point of a trip's route; stored in the route table under the trip's _ID.
 */
class Route {
    /**
     * Left unset, a point reads as 0.0, 0.0, which is itself a valid position.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
