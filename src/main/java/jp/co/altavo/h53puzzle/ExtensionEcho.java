package jp.co.altavo.h53puzzle;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkExtension;

public class ExtensionEcho extends XWalkExtension {

    /**
     * The name is also the JS namespace, so page script reaches this extension as echo.echo(...)
     * and echo.echoSync(...).
     */
    private static String name = "echo";

    /**
     * Only one callback is kept: each echo() call replaces it. If two calls are in flight, both
     * replies go to the latest callback.
     */
    private static String jsapi =
        "var echoListener = null;"
        + "extension.setMessageListener(function(msg) {"
        + "  if (echoListener instanceof Function) {"
        + "    echoListener(msg);"
        + "  };"
        + "});"
        + "exports.echo = function (msg, callback) {"
        + "  echoListener = callback;"
        + "  extension.postMessage(msg);"
        + "};"
        + "exports.echoSync = function (msg) {"
        + "  return extension.internal.sendSyncMessage(msg);"
        + "};";

    public ExtensionEcho() {
        super(name, jsapi);
    }

    /**
     * Override this method to receive a String message from JS. You can send
     * back a String through <code>postMessage</code>.
     *
     * @param instanceId Unique ID to indentify the instance this message
     * comes from.
     * @param message A String containing message from JS.
     */
    @Override
    public void onMessage(int instanceId, String message) {
        String result;
        try {
            // JSONオブジェクト
            JSONObject intent = new JSONObject(message);
            int Type = intent.getInt("Type");
            // Only Type 0 acts. Any other integer still replies "success". Non-JSON input, or
            // input without an integer "Type", replies "error".
            switch (Type){
                case 0: MainActivity.displayInterstitial(); break;
            }
            result = "success";
        } catch (JSONException e) {
            e.printStackTrace();
            result = "error";
        }

        postMessage(instanceId, result);
    }

    /**
     * Override this method to receive a String message from JS. You can send
     * back a String through return value.
     *
     * @param instanceId Unique ID to indentify the instance this message
     * comes from.
     * @param message A String containing message from JS.
     * @return The String result for <code>extension.sendSyncMessage</code>.
     */
    @Override
    public String onSyncMessage(int instanceId, String message) {
        // The sync path does no dispatch and echoes the input with a prefix.
        return "From java sync: " + message;
    }
}
