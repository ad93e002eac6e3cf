/*
 * Mutable description of one GATT descriptor: its UUID and permission flags.
 */
package com.talvira.webborwer.plugins.ble.service.model

import java.util.UUID

class BluetoothGattDescriptorInfo(
    var uuid: UUID?,
    var permissions: Int,
)
