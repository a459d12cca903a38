// Sends what the page logs to XSDebugApi.log, keeping the console working as before.
(function () {
    if (window.__xsLogSDK) return;
    window.__xsLogSDK = true;
    ["log", "info", "warn", "debug", "error"].forEach(function (method) {
        var original = console[method];
        console[method] = function () {
            var args = Array.prototype.slice.call(arguments).map(function (arg) {
                try { return typeof arg === "string" ? arg : JSON.stringify(arg); } catch (e) { return String(arg); }
            });
            try {
                _dsbridge.call("XSDebugApi.log", JSON.stringify({data: {method: method, args: JSON.stringify(args)}}));
            } catch (e) {}
            return original.apply(console, arguments);
        };
    });
})();
