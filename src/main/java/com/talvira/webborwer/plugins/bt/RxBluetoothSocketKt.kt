@file:JvmName("RxBluetoothSocketKt")

package com.talvira.webborwer.plugins.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.UUID

/**
 * Returns the cached wrapper for this socket and creates one on first access.
 */
val BluetoothSocket.rx get() = RxBluetoothSocket.newInstance(this)

/**
 * Builds an RFCOMM socket for the service UUID without connecting it. A malformed uuid string is
 * emitted as onError.
 */
fun BluetoothDevice.createSocket(uuid: String) = Observable.create(ObservableOnSubscribe<BluetoothSocket> {
    try {
        it.onNext(this.createRfcommSocketToServiceRecord(UUID.fromString(uuid)))
        it.onComplete()
    }catch (e: Exception){
        it.onError(e)
        it.onComplete()
    }
}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
