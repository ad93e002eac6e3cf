// Page side of the blueCore plugin (BlueCore) for the 5+ runtime: defines plus.blueCore.
document.addEventListener('plusready', function () {
    var B = window.plus.bridge, api = {};
    // Options form: [ "<JSON of the options plus the callback and complete ids>" ].
    function options(o) {
        var a = {}, k;
        o = o || {};
        for (k in o) if (typeof o[k] !== 'function') a[k] = o[k];
        a.callback = B.callbackId(function (r) { o.success && o.success(r); }, function (r) { o.fail && o.fail(r); });
        a.complete = B.callbackId(function () { o.complete && o.complete(); });
        return [JSON.stringify(a)];
    }
    function each(names, call) {
        names.split(' ').forEach(function (m) { api[m] = function (o) { return B.exec('blueCore', m, call(o)); }; });
    }
    each('getBluetoothDevices getConnectedBluetoothDevices openBluetoothAdapter closeBluetoothAdapter startBluetoothDevicesDiscovery stopBluetoothDevicesDiscovery', options);
    each('onBluetoothDeviceFound onBluetoothAdapterStateChange onConnectionStateChange onBondStateChange', function (cb) { return options({success: cb}); });
    window.plus.blueCore = api;
}, true);
