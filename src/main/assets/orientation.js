// Page side of the orientation plugin (Orientation) for the 5+ runtime: defines plus.orientation.
document.addEventListener('plusready', function () {
    var B = window.plus.bridge, api = {};
    function each(names, call) {
        names.split(' ').forEach(function (m) { api[m] = function (o) { return B.exec('orientation', m, call(o)); }; });
    }
    each('landscape portrait', function () { return []; });
    window.plus.orientation = api;
}, true);
