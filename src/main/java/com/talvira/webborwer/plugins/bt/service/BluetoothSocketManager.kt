/*
 * Accepts incoming RFCOMM connections on one server socket, wraps each in an RxBluetoothSocket and
 * keeps it in a map keyed by the remote device's address so later writes can find it. accept()
 * runs its blocking loop on the IO scheduler and delivers sockets on the main thread. cancel()
 * closes the server socket and every tracked socket, then empties the map.
 */
package com.talvira.webborwer.plugins.bt.service

import android.bluetooth.BluetoothServerSocket
import com.talvira.webborwer.plugins.bt.RxBluetoothSocket
import com.talvira.webborwer.tool.Logger
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class BluetoothSocketManager(val serviceSocket: BluetoothServerSocket) {
    /**
     * Concurrent map because accept() adds entries on an IO-scheduler thread while the other
     * methods may run on other threads.
     */
    private val socketMap: MutableMap<String, RxBluetoothSocket> = ConcurrentHashMap()

    fun getRxSocket(deviceId: String): RxBluetoothSocket? {
        return if (socketMap.containsKey(deviceId)) {
            socketMap[deviceId]
        } else {
            null
        }
    }

    fun accept(): Observable<RxBluetoothSocket> {
        return Observable.create<RxBluetoothSocket> { emitter ->
            var accept = true
            // The loop reads this flag only before each accept, so an accept call that is already
            // blocked is not stopped by disposing.
            emitter.setCancellable {
                accept = false
            }
            while (accept) {
                try {
                    Logger.log(this, "等待设备连接")
                    val bluetoothSocket = serviceSocket.accept()
                    // A device that reconnects with the same address replaces its earlier entry,
                    // and the earlier socket is not closed here.
                    val key = bluetoothSocket.remoteDevice.address
                    val rxSocket = RxBluetoothSocket(bluetoothSocket)
                    socketMap[key] = rxSocket
                    emitter.onNext(rxSocket)
                    Logger.log(this, "已经有设备连接")
                } catch (e: Exception) {
                    e.printStackTrace()
                    emitter.tryOnError(e)
                    emitter.onComplete()
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(IOException::class)
    fun cancel() {
        // Closing the server socket makes a blocked accept() throw, and that exception reaches the
        // catch in accept().
        serviceSocket.close()
        for ((_, socket) in socketMap) {
            socket.close()
        }
        socketMap.clear()
    }
}
