// Shared by index_AWV.html (WebView) and index.html (Crosswalk): what the native side calls,
// and the bridge's messages sent with echo.echo.
var savedItems = {};
var AWVLocalStorage = {
    setItemFromNative: function (key, value) {
        savedItems[key] = value;
        showStatus(key + " = " + value);
    }
};
var SU_Api = {
    adsEnd: function () { showStatus("ad closed"); }
};
var SnlSound = {
    HiddenEvent: function () { showStatus("hidden"); },
    VisibleEvent: function () { showStatus("visible"); }
};

function showStatus(text) {
    document.getElementById("status").textContent = text;
}

function send(message) {
    echo.echo(JSON.stringify(message), showStatus);
}

function field(id) {
    return document.getElementById(id).value;
}
