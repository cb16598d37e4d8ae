package jp.co.altavo.h53puzzle;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    MainActivity mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(MainActivity c) {
        mContext = c;
    }

    /** Handle a JSON message from the web page */
    @JavascriptInterface
    public void echo(final String Json, String callback) {
        try {
            // JSONオブジェクト
            JSONObject intent = new JSONObject(Json);
            int Type = intent.getInt("Type");
            // 0 shows an interstitial, 1 does nothing, 100 pushes a stored value to the page, and
            // 101 saves one. Any other Type logs "Opt". A missing "Opt" throws JSONException,
            // which is caught below.
            switch(Type){
                case 0:
                    MainActivity.displayInterstitial();
                    break;
                case 1:
                    break;
                case 100:{
                    String key = intent.getString("Key");
                    // Key and value are quoted as JS string literals. A missing key reaches the page
                    // as the text "null".
                    String Js = "AWVLocalStorage.setItemFromNative(" + JSONObject.quote(key) + "," + JSONObject.quote(SaveDataMgr.Load(key)) + ");";
                    Log.d("newWebView", "bbb");
                    MainActivity.CallWebViewJS(Js);
                    Log.d("newWebView", "aaa");
                    break;
                }
                case 101:
                    SaveDataMgr.Save(intent.getString("Key"), intent.getString("Value"));
                    break;
                default:
                    Log.d("newWebView", intent.getString("Opt"));
                    break;
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }
}
