/*
 * One detected transition: its name, severity index 0–2, title and body.
 */
package com.pelmevo.registroluz.appagon

data class ReceiveAlert(
    val name: String,
    val severity: Int,
    val title: String,
    val body: String
)
