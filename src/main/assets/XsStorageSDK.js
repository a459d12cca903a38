// Defines getStorageData(), which sends the page's cookies, localStorage and sessionStorage to
// XSDebugApi.storage.
window.getStorageData = function () {
    var list = [];
    document.cookie.split(";").forEach(function (pair) {
        var i = pair.indexOf("=");
        if (i > 0) list.push({type: "cookie", name: pair.slice(0, i).trim(), value: pair.slice(i + 1)});
    });
    [["localStorage", localStorage], ["session", sessionStorage]].forEach(function (store) {
        for (var i = 0; i < store[1].length; i++) {
            var key = store[1].key(i);
            list.push({type: store[0], name: key, value: store[1].getItem(key)});
        }
    });
    _dsbridge.call("XSDebugApi.storage", JSON.stringify({data: {list: list}}));
};
