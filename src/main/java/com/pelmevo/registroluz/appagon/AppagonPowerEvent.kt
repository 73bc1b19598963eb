/*
 * Value object holding three strings, id, event and eventAt.
 */
package com.pelmevo.registroluz.appagon

data class AppagonPowerEvent(
    val id: String,
    val event: String,
    val eventAt: String
)
