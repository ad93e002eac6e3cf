/*
 * Turns Android Bluetooth system broadcasts, FastBle GATT callbacks, legacy LE scan callbacks and
 * an RxBus scan event into five PublishSubjects, and exposes each one as an Observable delivered
 * on the main thread. install must run first: it stores the context, registers four broadcast
 * receivers under several filters and subscribes to BleScanEvent. dispose unregisters those
 * receivers through the stored context and ends that subscription. Classic ACL broadcasts and BLE
 * GATT callbacks feed one connection stream and are told apart by the "ble" flag. Classic
 * discovery and LE scanning feed one scan stream. Because the subjects are hot, a subscriber only
 * sees events emitted after it subscribes.
 */
package com.talvira.webborwer.plugins.helper

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.talvira.webborwer.event.BleScanEvent
import com.talvira.webborwer.tool.Logger
import com.talvira.webborwer.tool.RxBus
import com.talvira.webborwer.util.BlueUtil
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import org.json.JSONArray

object BluetoothStateReceiver {

    /**
     * Public so it can be handed to a FastBle connect call. Each outcome becomes a connection
     * event with "ble" true, and a null device drops the event. A disconnect and a failed connect
     * both report isConnected false, so subscribers cannot tell the two apart from this stream.
     */
    val bleGattCallback = object : BleGattCallback() {
        override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
        ) {
            device?.let { mConnection.onNext(mapOf("deviceId" to device.mac, "isConnected" to false, "ble" to true)) }
        }

        override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
            bleDevice?.let { mConnection.onNext(mapOf("deviceId" to bleDevice.mac,
                    "isConnected" to true, "ble" to true)) }
        }

        override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
            bleDevice?.let { mConnection.onNext(mapOf("deviceId" to bleDevice.mac,
                    "isConnected" to false, "ble" to true)) }
        }

        // Nothing is emitted when a connect starts, so subscribers only learn its outcome.
        override fun onStartConnect() {
            //nothing
        }
    }

    /**
     * Each advertisement is reported as its own event with no de-duplication, so one device can
     * appear many times during a scan.
     */
    val bleScanCallback = object : BluetoothAdapter.LeScanCallback {
        override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
            device?.let {
                val dev = mapOf("name" to device.name,
                        "deviceId" to device.address,
                        "isBonded" to (device.bondState == BluetoothDevice.BOND_BONDED),
                        "type" to device.type
                )
                if (scanRecord != null)
                    BlueUtil.ParseRecord(scanRecord)

               // The single device map is wrapped in a list, turned into JSON by Gson and parsed
               // back as a JSONArray. "devices" therefore always holds exactly one element, e.g.
               // [{"deviceId":"AA:BB:..","isBonded":false,"type":2,...}].
               mScanResult.onNext(mapOf("devices" to JSONArray(Gson().toJson(listOf(dev)))))

            }
        }

    }


    /**
     * Set only by install. Calling dispose before install throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private var scanEvents: Disposable? = null
    /**
     * Shared by the classic ACL receiver, bleGattCallback and notifyConnection, so every map on it
     * carries deviceId, isConnected and ble.
     */
    private val mConnection = PublishSubject.create<Map<String, Any>>()
    private val mBond = PublishSubject.create<Map<String, Any>>()
    /**
     * Emits true only for STATE_ON. Every other adapter state, including the transitional ones,
     * emits false.
     */
    private val mOn = PublishSubject.create<Boolean>()
    private val mScanResult = PublishSubject.create<Map<String, Any>>()
    private val mBlueState = PublishSubject.create<Map<String, Any>>()
    /**
     * One instance is registered twice, under the ACL connected filter and the disconnected
     * filter. "ble" false marks these classic-link events.
     */
    private val mBtConnectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                intent.action == BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    mConnection.onNext(mapOf("deviceId" to device!!.address, "isConnected" to true, "ble" to false))
                }
                intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    mConnection.onNext(mapOf("deviceId" to device!!.address, "isConnected" to false, "ble" to false))
                }
            }
        }
    }

    /**
     * Emits before logging. isBonded comes from the device's bondState at delivery time, not from
     * the broadcast extra. An extra missing from the intent gives -1, which matches no branch, so
     * nothing is logged for it.
     */
    private val mBtBondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            val deviceId = device!!.address
            val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
            mBond.onNext(mapOf("deviceId" to deviceId, "isBonded" to (device.bondState == BluetoothDevice.BOND_BONDED)))
            when (bondState) {
                BluetoothDevice.BOND_NONE -> //未配对
                    Logger.log(this, "BOND_NONE 删除配对")

                BluetoothDevice.BOND_BONDING -> //配对中
                    Logger.log(this, "BOND_BONDING 正在配对")
                BluetoothDevice.BOND_BONDED -> //已配对
                    Logger.log(this, "BOND_BONDED 配对成功")
            }

        }
    }

    //在BluetoothAdapter 绘制STATE_OFF、STATE_TURNING_ON、STATE_ON、STATE_TURNING_OFF，
    // 透过此BroadcastReceiver就能得知蓝牙开启或关闭。
    private val mBtAdapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Every adapter state change emits a blueState event, including the turning-on and
            // turning-off states. "discovering" is read live from the default adapter when the
            // broadcast arrives.
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR)
                val adapter = BluetoothAdapter.getDefaultAdapter()
                mBlueState.onNext(mapOf("available" to (blueState==BluetoothAdapter.STATE_ON), "discovering" to adapter.isDiscovering))
                // While Bluetooth is being enabled, mOn emits false at TURNING_ON and then true at
                // STATE_ON.
                when (blueState) {
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        Logger.log(this, "STATE_TURNING_ON 手机蓝牙正在开启")
                        mOn.onNext(false)
                    }

                    BluetoothAdapter.STATE_ON -> {
                        Logger.log(this, "STATE_ON 手机蓝牙开启")
                        mOn.onNext(true)
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        Logger.log(this, "STATE_TURNING_OFF 手机蓝牙正在关闭")
                        mOn.onNext(false)
                    }

                    BluetoothAdapter.STATE_OFF -> {
                        mOn.onNext(false)
                        Logger.log(this, "STATE_OFF 手机蓝牙关闭")
                    }
                }
            }
        }
    }

    /**
     * Discovery started and finished events report "available" as true without checking the
     * adapter state.
     */
    private val mBtScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when {
                BluetoothDevice.ACTION_FOUND == action -> {
                    // Get the BluetoothDevice object from the Intent
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Builds the same key set as the LE scan callback, so subscribers can handle
                    // classic and LE results alike.
                    val dev = mapOf("name" to device.name,
                            "deviceId" to device.address,
                            "isBonded" to (device.bondState == BluetoothDevice.BOND_BONDED),
                            "type" to device.type
                    )
                    mScanResult.onNext(mapOf("devices" to JSONArray(Gson().toJson(listOf(dev)))))

                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action -> mBlueState.onNext(mapOf("available" to true, "discovering" to false))
                BluetoothAdapter.ACTION_DISCOVERY_STARTED == action -> mBlueState.onNext(mapOf("available" to true, "discovering" to true))

            }
        }
    }


    /**
     * Each receiver is registered here and unregistered once in dispose, so one install pairs with
     * one dispose. A second install would register the receivers again and replace scanEvents.
     */
    fun install(ctx: Context) {
        this.ctx = ctx
        val filterBtConnection = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        ctx.registerReceiver(mBtConnectionReceiver, filterBtConnection)
        val filterBtDisConnection = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        ctx.registerReceiver(mBtConnectionReceiver, filterBtDisConnection)

        val filterBond = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        ctx.registerReceiver(mBtBondReceiver, filterBond)

        val filterAdapterOn = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        ctx.registerReceiver(mBtAdapterReceiver, filterAdapterOn)

        val filterBtFound = IntentFilter(BluetoothDevice.ACTION_FOUND)
        ctx.registerReceiver(mBtScanReceiver, filterBtFound)
        val filterBtFinished = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        ctx.registerReceiver(mBtScanReceiver, filterBtFinished)
        val filterBtStarted = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        ctx.registerReceiver(mBtScanReceiver, filterBtStarted)


        // Mirrors BleScanEvent into blueState. "discovering" comes from the event's scanning flag
        // and "available" from AdapterHelper.isEnable() at that moment.
        scanEvents = RxBus.toFlowable(BleScanEvent::class.java).subscribe { mBlueState.onNext(mapOf("available" to AdapterHelper.isEnable(), "discovering" to it.scanning)) }
    }


    /**
     * Each read builds a new chain over the same subject. observeOn moves delivery to the main
     * thread whatever thread emitted the event.
     */
    val connection: Observable<Map<String, Any>>
        get() = mConnection
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())


    val bond: Observable<Map<String, Any>>
        get() = mBond
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    val on: Observable<Boolean>
        get() = mOn
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    val scanResult: Observable<Map<String, Any>>
        get() = mScanResult
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    val blueState: Observable<Map<String, Any>>
        get() = mBlueState
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())


    /**
     * Lets other code push its own events onto the shared connection stream. Callers should use
     * the same keys (deviceId, isConnected, ble) that subscribers expect.
     */
    fun notifyConnection(map: Map<String, Any>) {
        mConnection.onNext(map)
    }

    /**
     * Uses the context saved by install. The receivers are unregistered before the RxBus
     * subscription is disposed.
     */
    fun dispose() {
        ctx.unregisterReceiver(mBtConnectionReceiver)
        ctx.unregisterReceiver(mBtBondReceiver)
        ctx.unregisterReceiver(mBtAdapterReceiver)
        ctx.unregisterReceiver(mBtScanReceiver)
        scanEvents?.dispose()
    }
}
