// Page side of the bleClient plugin (BleClient) for the 5+ runtime: defines plus.bleClient.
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
        names.split(' ').forEach(function (m) { api[m] = function (o) { return B.exec('bleClient', m, call(o)); }; });
    }
    each('createBLEConnection closeBLEConnection getBLEDeviceCharacteristics getBLEDeviceServices notifyBLECharacteristicValueChange readBLECharacteristicValue writeBLECharacteristicValue', options);
    // Listener form: [ callbackId, completeId ].
    each('onConsoleLog onBLECharacteristicValueChange', function (cb) { return [B.callbackId(cb, cb), B.callbackId(function () {})]; });
    each('openConsole closeConsole', function () { return []; });
    window.plus.bleClient = api;
}, true);
