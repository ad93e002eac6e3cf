// Page side of the eapp plugin (EApp) for the 5+ runtime: defines plus.eapp.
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
        names.split(' ').forEach(function (m) { api[m] = function (o) { return B.exec('eapp', m, call(o)); }; });
    }
    each('update test openConsole closeConsole', options);
    each('onConsoleLog', function (cb) { return options({success: cb}); });
    each('gotoBluetoothSetting', function () { return []; });
    window.plus.eapp = api;
}, true);
