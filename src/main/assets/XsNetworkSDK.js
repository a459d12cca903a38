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
    // A body that parses as JSON is sent as its value, other text as it is.
    function value(text) {
        try { return JSON.parse(text); } catch (e) { return text; }
    }
    // The response header lines as an object, as the request header is sent.
    function headers(text) {
        var result = {};
        (text || "").trim().split(/[\r\n]+/).forEach(function (line) {
            var i = line.indexOf(":");
            if (i > 0) result[line.substring(0, i).trim()] = line.substring(i + 1).trim();
        });
        return result;
    }
    XMLHttpRequest.prototype.send = function (body) {
        var xhr = this, info = xhr.__xs, start = Date.now();
        function report() {
            if (!info) return;
            _dsbridge.call("XSDebugApi.network", JSON.stringify({data: {id: info.id, data: {
                url: info.url, method: info.method, readyState: String(xhr.readyState), status: String(xhr.status),
                startTime: String(start), requestHeader: info.requestHeader, postData: value(body || ""),
                costTime: (Date.now() - start) + "ms", header: headers(xhr.getAllResponseHeaders()),
                response: value(xhr.responseText)
            }}}));
        }
        xhr.addEventListener("loadend", report);
        report();
        return send.apply(this, arguments);
    };
})();
