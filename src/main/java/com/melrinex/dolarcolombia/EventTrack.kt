/*
 * Defines the analytics events as enum constants, each holding the label string that publish
 * passes to Finteza.event when called.
 */
package com.melrinex.dolarcolombia

import net.syronix.finteza.Finteza

enum class EventTrack(val eventName: String) {
    RunStart("Run Start"),
    Rate("Rate App"),
    Community("Open Community"),
    ViewCalculator("View Calculator"),
    ViewChart("View Chart"),
    ViewHistorical("View Historical"),
    GoMT5("Open Platform 5"),
    InstallMT5("Install Platform 5"),
    GoMT4("Open Platform 4"),
    InstallMT4("Install Platform 4");

    /**
     * Reports this constant's eventName label, not its Kotlin constant name, and sends no extra
     * parameters with it.
     */
    fun publish() {
        Finteza.event(eventName)
    }
}
