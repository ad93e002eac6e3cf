/*
 * Mutable description of a GATT service: its UUID, type and characteristics. The no-argument
 * constructor leaves the fields at null or 0, and the other constructor sets all three.
 */
package com.talvira.webborwer.plugins.ble.service.model

import java.util.UUID

class BluetoothGattServiceInfo() {
    var uuid: UUID? = null
    var serviceType: Int = 0
    var characteristicInfos: Array<BluetoothGattCharacteristicInfo>? = null

    constructor(
        uuid: UUID,
        serviceType: Int,
        characteristicInfos: Array<BluetoothGattCharacteristicInfo>
    ) : this() {
        this.uuid = uuid
        this.serviceType = serviceType
        this.characteristicInfos = characteristicInfos
    }
}
