/*
 * Mutable description of one GATT characteristic: its UUID, property and permission flags, and its
 * descriptors.
 */
package com.talvira.webborwer.plugins.ble.service.model

import java.util.UUID

class BluetoothGattCharacteristicInfo(
    var uuid: UUID?,
    var properties: Int,
    var permissions: Int,
    var bluetoothGattDescriptorInfos: List<BluetoothGattDescriptorInfo>?
)
