/*
 * Immutable event with a single flag telling whether Bluetooth is on or off.
 */
package com.talvira.webborwer.event

data class BlueStateEvent(val on: Boolean)
