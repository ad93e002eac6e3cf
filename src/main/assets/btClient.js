// Page side of the btClient plugin (BtClient) for the 5+ runtime: defines plus.btClient.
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
        names.split(' ').forEach(function (m) { api[m] = function (o) { return B.exec('btClient', m, call(o)); }; });
    }
    each('createConnection write closeConnection', options);
    // Listener form: [ callbackId, completeId ].
    each('onReceiveMessageNotify', function (cb) { return [B.callbackId(cb, cb), B.callbackId(function () {})]; });
    window.plus.btClient = api;
}, true);
