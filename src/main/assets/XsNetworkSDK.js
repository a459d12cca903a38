// Sends each XMLHttpRequest the page makes to XSDebugApi.network, when it starts and when it ends.
(function () {
    if (window.__xsNetworkSDK) return;
    window.__xsNetworkSDK = true;
    var seq = 0;
    var open = XMLHttpRequest.prototype.open;
    var send = XMLHttpRequest.prototype.send;
    var setHeader = XMLHttpRequest.prototype.setRequestHeader;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.__xs = {id: "xhr" + (seq++), method: method, url: url, requestHeader: {}};
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.setRequestHeader = function (name, value) {
        if (this.__xs) this.__xs.requestHeader[name] = value;
        return setHeader.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function (body) {
        var xhr = this, info = xhr.__xs, start = Date.now();
        function report() {
            if (!info) return;
            _dsbridge.call("XSDebugApi.network", JSON.stringify({data: {id: info.id, data: {
                url: info.url, method: info.method, readyState: String(xhr.readyState), status: String(xhr.status),
                startTime: String(start), requestHeader: info.requestHeader, postData: body || "",
                costTime: (Date.now() - start) + "ms", header: xhr.getAllResponseHeaders(), response: xhr.responseText
            }}}));
        }
        xhr.addEventListener("loadend", report);
        report();
        return send.apply(this, arguments);
    };
})();
