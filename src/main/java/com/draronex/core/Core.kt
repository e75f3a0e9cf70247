/*
 * Keeps a fixed list of six ECU numbers and returns it typed as a read-only List.
 */
package com.draronex.core

private val ecuOrder = mutableListOf<Int>(1, 2, 3, 4, 5, 6)

fun getEcuOrder(): List<Int> {
    return ecuOrder
}
