/*
 * Defines four named guide states; the enum carries no data or behaviour.
 */
package com.taldeno.gameday.data

enum class GuideStatus {
    WAITING, READY, NONE, OFF
}
