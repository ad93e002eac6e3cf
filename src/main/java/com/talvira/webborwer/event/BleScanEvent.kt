/*
 * Immutable event with a single flag telling whether a BLE scan is running.
 */
package com.talvira.webborwer.event

data class BleScanEvent(val scanning: Boolean)
