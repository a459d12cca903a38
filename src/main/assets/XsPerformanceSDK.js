// Sends the page's Navigation Timing to XSDebugApi.performance once it has loaded.
(function () {
    function report() {
        var t = performance.timing;
        var ms = function (from, to) { return String(Math.max(0, to - from)); };
        _dsbridge.call("XSDebugApi.performance", JSON.stringify({data: {
            url: location.href,
            navigationStart: String(t.navigationStart),
            navigation: ms(t.navigationStart, t.fetchStart),
            dns: ms(t.domainLookupStart, t.domainLookupEnd),
            tcp: ms(t.connectStart, t.connectEnd),
            request: ms(t.requestStart, t.responseStart),
            response: ms(t.responseStart, t.responseEnd),
            domComplete: ms(t.domLoading, t.domComplete),
            loadEvent: ms(t.loadEventStart, t.loadEventEnd),
            total: ms(t.navigationStart, t.loadEventEnd)
        }}));
    }
    if (document.readyState === "complete") setTimeout(report, 0);
    else window.addEventListener("load", function () { setTimeout(report, 0); });
})();
