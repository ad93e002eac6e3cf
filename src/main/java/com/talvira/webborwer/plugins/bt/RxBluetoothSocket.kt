/*
 * Wraps an Android RFCOMM BluetoothSocket in RxJava Observables that do blocking work on the io
 * scheduler and deliver results on the Android main thread. Instances are cached by socket hash
 * code through newInstance and the rx extension, so callers share one wrapper until close()
 * removes it. connect() tries a native socket wrapper and, if that throws, a fallback wrapper over
 * the same underlying socket. write() and onNotify() create a native wrapper themselves if
 * connect() has not set one. createSocket builds an RFCOMM socket for a service UUID given as a
 * string.
 */
package com.talvira.webborwer.plugins.bt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log

import com.talvira.webborwer.plugins.bt.wrapper.BluetoothSocketWrapper
import com.talvira.webborwer.plugins.bt.wrapper.FallbackBluetoothSocket
import com.talvira.webborwer.plugins.bt.wrapper.NativeBluetoothSocket
import com.talvira.webborwer.tool.Logger

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.UUID

class RxBluetoothSocket(private val socket: BluetoothSocket) {
    /**
     * The remote device's MAC address.
     */
    val address: String = socket.remoteDevice.address
    /**
     * Loop flag for onNotify(). It is cleared by disposal, by a read error or by close().
     */
    private var reading = true
    /**
     * Set by connect(), or lazily by write() and onNotify(). After a failed native connect it
     * holds the fallback wrapper.
     */
    private var wrapperSocket: BluetoothSocketWrapper? = null

    fun connect(): Observable<RxBluetoothSocket> {
        return Observable.create(ObservableOnSubscribe<RxBluetoothSocket> {
            // An already connected socket is emitted at once without creating a wrapper.
            if (socket.isConnected) {
                it.onNext(this)
                it.onComplete()
                return@ObservableOnSubscribe
            }
            try {
                wrapperSocket = NativeBluetoothSocket(socket)
                try {
                    wrapperSocket?.connect()
                    it.onNext(this)
                    it.onComplete()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // Native connect failed, retry through the fallback socket
                    try {
                        // The fallback is built from the native wrapper's underlying socket and
                        // connected after a 500 ms pause.
                        wrapperSocket = FallbackBluetoothSocket(wrapperSocket?.underlyingSocket)
                        Thread.sleep(500);
                        wrapperSocket?.connect()
                        it.onNext(this)
                        it.onComplete()
                    } catch (ex3: Exception) {
                        Log.w("BT", "Could not initialize FallbackBluetoothSocket classes.", ex);
                        it.onError(ex)
                        it.onComplete()
                    }
                }
            } catch (ex2: Exception) {
                ex2.printStackTrace()
                it.onError(ex2)
                it.onComplete()
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Writes and flushes the whole array on the io thread and emits true once. Any exception
     * becomes onError.
     */
    fun write(bytes: ByteArray) = Observable.create(ObservableOnSubscribe<Boolean> {
        if (wrapperSocket == null) {
            wrapperSocket = NativeBluetoothSocket(socket)
        }
        try {
            wrapperSocket!!.outputStream.run {
                write(bytes)
                flush()
            }
            it.onNext(true)
            it.onComplete()
        } catch (e: Exception) {
            it.onError(e)
            it.onComplete()
        }

    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())


    fun onNotify(): Observable<ByteArray> {
        // The flag is set when onNotify() is called rather than on subscription, so a stream
        // cancelled earlier does not stop a new one.
        reading = true
        return Observable.create(ObservableOnSubscribe<ByteArray> {
            // Disposing the subscription ends the polling loop at its next check.
            it.setCancellable {
                reading = false
            }
            if (wrapperSocket == null) {
                wrapperSocket = NativeBluetoothSocket(socket)
            }
            Logger.log(this, "等待消息")
            // Polls every 200 ms and sizes each read by available(). If 5 bytes are waiting, a
            // 5-byte chunk is emitted; if none are, the array is empty and nothing is emitted.
            while (reading) {
                try {
                    val ins = wrapperSocket!!.inputStream
                    ins.run {
                        ByteArray(available()).run {
                            read(this)
                            if (isNotEmpty()) {
                                Logger.log(this@RxBluetoothSocket, "读取消息完，继续等待消息")
                                it.onNext(this)
                            }
                        }
                    }
                    Thread.sleep(200)
                } catch (t: Throwable) {
                    // A read error ends the loop and reaches subscribers as onError, unless they
                    // have already gone.
                    reading = false
                    t.printStackTrace()
                    it.tryOnError(t)
                }
            }

        })
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map {
                // Each chunk is also printed as UTF-8 text and passed on unchanged.
                print(String(it, Charsets.UTF_8))
                it
            }
    }


    @Throws(IOException::class)
    fun close() {
        // Stops any polling loop and drops this instance from the cache before both sockets are
        // closed.
        reading = false
        cache.remove(socket.hashCode())
        socket.close()
        wrapperSocket?.close()
    }

    companion object {
        private val cache = mutableMapOf<Int, RxBluetoothSocket>()
        /**
         * Returns the wrapper cached under this socket's hash code, or creates and caches one on
         * first use.
         */
        fun newInstance(socket: BluetoothSocket): RxBluetoothSocket {
            return if (cache.containsKey(socket.hashCode())) cache.get(socket.hashCode()) ?: error("")
            else RxBluetoothSocket(socket).also { cache.put(socket.hashCode(), it) }
        }
    }
}

/**
 * Shorthand for newInstance, so the same socket yields the same wrapper until close().
 */
val BluetoothSocket.rx get() = RxBluetoothSocket.newInstance(this)

/**
 * Emits one RFCOMM socket or an error. The socket is not yet connected and still needs
 * rx.connect().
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
