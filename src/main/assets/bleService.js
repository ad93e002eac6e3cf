// Page side of the bleService plugin (BleService) for the 5+ runtime: defines plus.peripheral.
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
        names.split(' ').forEach(function (m) { api[m] = function (o) { return B.exec('bleService', m, call(o)); }; });
    }
    each('hello init stopBluetoothLeAdvertiser clearAndCloseServices notify', options);
    // Listener form: [ callbackId, completeId ].
    each('onConnectionStateChange onCharacteristicWriteRequest', function (cb) { return [B.callbackId(cb, cb), B.callbackId(function () {})]; });
    window.plus.peripheral = api;
}, true);
