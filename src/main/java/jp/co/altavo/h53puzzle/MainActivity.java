/*
 * Hosts an HTML5 game in a web view sized to a 640:800 area, surrounded by AdMob banner and
 * interstitial ads and an optional image link. onCreate measures the screen and decides whether
 * the link image fits. It then builds the ads and loads the game, either in a Crosswalk XWalkView
 * below Android 10 or in the system WebView with assets served over an https origin. Page scripts
 * reach Java through ExtensionEcho or WebAppInterface, whose static calls (displayInterstitial,
 * CallWebViewJS) go through the static m_Context, so onCreate must run first. Results return to
 * the page by evaluating JavaScript such as SU_Api.adsEnd().
 */
package jp.co.altavo.h53puzzle;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import org.xwalk.core.XWalkView;

public class MainActivity extends AppCompatActivity {
    /**
     * Ad unit identifiers read by InitAdsCore when it builds the banner and the interstitial; a
     * change affects only views created afterwards.
     */
    public static String BtmBannerID = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_UNIT_ID";
    public static String InterstitialAdID = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID";
    static private InterstitialAd m_InterstitialAd;
    private static AdView m_AdViewBtm;
    private static ImageView m_SucGameLink;
    /**
     * Set at the start of onCreate; every static method here dereferences it, so none may be
     * called before the activity is created.
     */
    static private MainActivity m_Context;
    /**
     * Chosen in onCreate from the spare vertical space and read by InitAdsCore, which is why
     * InitAdsCore runs after the gravity decision.
     */
    static private boolean m_EnableSucBanner;
    private XWalkView m_XWalkView = null;
    private ExtensionEcho m_Extension;
    private WebView m_WebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Context = this;

        // Google Mobile Ads SDK の初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        int windowWidth = getDisplaySize(getWindowManager().getDefaultDisplay()).x;
        int windowHeight = getDisplaySize(getWindowManager().getDefaultDisplay()).y;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float den = metrics.density;

        // Game height keeps a 640:800 width-to-height ratio; for a 1080-pixel-wide screen, 1080 /
        // 640 * 800 = 1350, rounded up.
        int newHeight = (int)Math.ceil((double)windowWidth / 640 * 800);
        FrameLayout.LayoutParams gameParams = new FrameLayout.LayoutParams(windowWidth, newHeight);

        //Success広告を表示する余裕がある（100dpぐらい）なら中心に表示する
        if(100.0f*den <= windowHeight - newHeight){
            gameParams.gravity = Gravity.CENTER;
            m_EnableSucBanner = true;
        }else{
            gameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            m_EnableSucBanner = false;
        }

        // Must run before the game view is added: InitAdsCore may call setContentView for the link
        // image, which would replace anything added earlier, while the game view is then layered
        // on with addContentView.
        InitAdsCore();

        // Android 10 and above use the system WebView; older versions keep Crosswalk, whose local
        // storage LoadOldDB migrates on the new path.
        boolean useOldWebView = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        if (useOldWebView) {
            // XWalkViewでassetsフォルダのHTML5Gameフォルダをロード
            m_XWalkView = new XWalkView(this);
            addContentView(m_XWalkView, gameParams);

            // Create extension (echo has sync and async interface)
            m_Extension = new ExtensionEcho();
            m_XWalkView.load("file:///android_asset/HTML5Game/index.html", null);
        }
        else
        {
            // SaveDataMgr needs its base directory before LoadOldDB calls Exists and Save.
            SaveDataMgr.Init(m_Context);
            LoadOldDB();

            //----------WebView版----------
            m_WebView = new WebView(m_Context);
            // Exposes WebAppInterface to page scripts under the name echo; its methods run off the
            // UI thread, which is why the static calls they make post to the UI thread.
            m_WebView.addJavascriptInterface(new WebAppInterface(this), "echo");
            addContentView(m_WebView, gameParams);

            WebSettings settings = m_WebView.getSettings();
            settings.setJavaScriptEnabled(true);
			settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);

            // setup WebViewAssetLoader
            final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                    .setDomain("puzzle-assets.example")
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                    .build();

            m_WebView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // The request URL accessor exists only from Lollipop, so older versions defer
                    // to the default handler.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        return assetLoader.shouldInterceptRequest(request.getUrl());
                    } else {
                        return super.shouldInterceptRequest(view, request);
                    }
                }
            });
            // Domain and /assets/ prefix match the loader, so this page is read from
            // assets/HTML5Game/index_AWV.html with an https origin.
            m_WebView.loadUrl("https://puzzle-assets.example/assets/HTML5Game/index_AWV.html");
        }
    }

    /**
     * Entry point for callers off the UI thread, since the views InitAdsCore creates must be built
     * on the UI thread.
     */
    static public void InitAds(){
        m_Context.runOnUiThread(new Runnable() {
            public void run() {InitAdsCore();}
        });
    }

    /**
     * Builds the ad views against m_Context: the optional link image at the top, a smart banner at
     * the bottom, and an interstitial that is requested at once and again after each close.
     */
    static public void InitAdsCore() {
        int windowWidth = m_Context.getDisplaySize(m_Context.getWindowManager().getDefaultDisplay()).x;
        int windowHeight =  m_Context.getDisplaySize(m_Context.getWindowManager().getDefaultDisplay()).y;

        DisplayMetrics metrics = new DisplayMetrics();
        m_Context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float den = metrics.density;

        if(m_EnableSucBanner){
            Bitmap bmp = null;
            try {
                // If the image cannot be opened or read, the link is skipped silently and only the
                // ads are created.
                InputStream stream = m_Context.getResources().getAssets().open("successads.png");
                bmp = BitmapFactory.decodeStream(stream);
                stream.close();

                // 320x50dp scaled to pixels; at density 3 this is 960x150.
                FrameLayout.LayoutParams sucBannerParams =
                        new FrameLayout.LayoutParams((int) (320 * den), (int) (50 * den));
                sucBannerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                m_SucGameLink = new ImageView(m_Context);
                m_SucGameLink.setImageBitmap(bmp);

                m_SucGameLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("http://www.applist.example/AppList/AppList.php");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        m_Context.startActivity(intent);
                    }
                });

                // setContentView replaces the activity's content, so this image becomes the bottom
                // layer under everything added later with addContentView.
                m_Context.setContentView(m_SucGameLink, sucBannerParams);

            } catch (IOException e) {
            }
        }

        FrameLayout.LayoutParams wlp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        m_AdViewBtm = new AdView(m_Context);
        m_AdViewBtm.setAdUnitId(BtmBannerID);
        m_AdViewBtm.setAdSize(AdSize.SMART_BANNER);
        m_Context.addContentView(m_AdViewBtm, wlp);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads asynchronously; each loadAd call gets a fresh request.
        m_AdViewBtm.loadAd(adRequest);

        // Create Interstitial Ads
        m_InterstitialAd = new InterstitialAd(m_Context);
        m_InterstitialAd.setAdUnitId(InterstitialAdID);
        // After the user dismisses the ad, the page is told through SU_Api.adsEnd() in whichever
        // view is active, and the next interstitial is requested so it is ready for the following
        // call.
        m_InterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (m_Context.m_XWalkView != null) {
                    m_Context.m_XWalkView.evaluateJavascript("SU_Api.adsEnd();", null);
                }
                else
                {
                    m_Context.m_WebView.loadUrl("javascript:SU_Api.adsEnd();");
                }

                AdRequest adRequest = new AdRequest.Builder().build();
                m_InterstitialAd.loadAd(adRequest);
            }
        });
        AdRequest adRequest2 = new AdRequest.Builder().build();
        m_InterstitialAd.loadAd(adRequest2);

    }

    /**
     * Called from the page bridges. If no interstitial is loaded yet, SU_Api.adsEnd() is sent at
     * once, the same signal the page gets after a shown ad closes.
     */
    static public void displayInterstitial() {
        m_Context.runOnUiThread(new Runnable() {
            public void run() {
                if (m_InterstitialAd.isLoaded()) {
                    m_InterstitialAd.show();
                } else {
                    if (m_Context.m_XWalkView != null) {
                        m_Context.m_XWalkView.evaluateJavascript("SU_Api.adsEnd();", null);
                    }
                    else
                    {
                        m_Context.m_WebView.loadUrl("javascript:SU_Api.adsEnd();");
                    }
                }
            }
        });
    }

    /**
     * Posts a script to the system WebView on the UI thread; only the WebView path sets m_WebView,
     * and WebAppInterface uses this to hand stored values back to the page.
     */
    static public void CallWebViewJS(final String Js){
        m_Context.runOnUiThread(new Runnable() {
            public void run() {
                m_Context.m_WebView.evaluateJavascript(Js, null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Crosswalk timers are paused with the activity; the WebView page is instead notified
        // through SnlSound.HiddenEvent().
        if (m_XWalkView != null) {
            m_XWalkView.pauseTimers();
            m_XWalkView.onHide();
        }
        if(m_WebView != null){
            m_WebView.loadUrl("javascript:SnlSound.HiddenEvent();");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_XWalkView != null) {
            m_XWalkView.resumeTimers();
            m_XWalkView.onShow();
        }

        if(m_WebView != null){
            m_WebView.loadUrl("javascript:SnlSound.VisibleEvent();");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_XWalkView != null) {
            m_XWalkView.onDestroy();
        }
        if(m_WebView != null){
            m_WebView.destroy();
        }
    }

    /**
     * ディスプレイサイズ取得
     */
    @SuppressWarnings("deprecation")
    private Point getDisplaySize(final Display display) {

        // Honeycomb and above fill a Point via getSize. Older versions call getWidth and getHeight
        // by reflection, and each failure kind returns its own negative pair, from (-1,-1) to
        // (-4,-4).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point p = new Point(0, 0);
            display.getSize(p);
            return p;
        } else {
            try {
                Method mGetWidth = Display.class.getMethod("getWidth");
                Method mGetHeight = Display.class.getMethod("getHeight");
                return new Point(
                        (Integer) mGetWidth.invoke(display),
                        (Integer) mGetHeight.invoke(display));
            } catch (NoSuchMethodException e1) {
                return new Point(-1, -1);
            } catch (IllegalArgumentException e) {
                return new Point(-2, -2);
            } catch (IllegalAccessException e) {
                return new Point(-3, -3);
            } catch (InvocationTargetException e) {
                return new Point(-4, -4);
            }
        }
    }

    /**
     * Back is swallowed for the system WebView on Lollipop and above: returning false without
     * calling super skips the activity's default back handling. Other keys and the Crosswalk path
     * fall through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //新しいWebViewでは戻る処理は無視する
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_WebView != null && Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT)
        {
           //何もしない！
           return false;
        }

        return super.onKeyDown(keyCode,event);
    }

    /**
     * Copies Crosswalk local storage into SaveDataMgr. Rows come from the SQLite ItemTable, and
     * each value blob is decoded as UTF-16LE, Base64-encoded and saved only when its key has no
     * file yet, so existing saves are not overwritten.
     */
    protected void LoadOldDB(){
        // 旧XWalkViewのLocalStorageデータベースを開く
        String DatabaseFilePath = "/data/data/"+m_Context.getPackageName() + "/app_xwalkcore/Default/Local Storage/file__0.localstorage";
        File file=new File(DatabaseFilePath);
        // A device without the Crosswalk database file has nothing to migrate.
        if(!file.exists()) {
            Log.d("oldWebView", "Not Found Data");
            return;
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(DatabaseFilePath, null, SQLiteDatabase.OPEN_READONLY);
        // テーブルのデータを取得
        Cursor c = database.rawQuery("SELECT * FROM " + "ItemTable" + ";", null);
        int count = c.getCount();
        // The cursor starts before the first row; the loop then visits count rows in order.
        c.moveToFirst();       // 一行目に移動
        for(int i = 0; i < count; i++) {
            int keyIndex = c.getColumnIndex("key");
            int ValueIndex = c.getColumnIndex("value");
            String key = c.getString(keyIndex);
            String Value =  new String(c.getBlob(ValueIndex), Charset.forName("UTF-16LE"));//バイナリデータなら"UTF-16LE"
            Log.d("oldWebView","key: " + key + " Value: " + Value);
            if(!SaveDataMgr.Exists(key)){
                // NO_WRAP keeps the encoded value on one line, which matters because
                // SaveDataMgr.Load joins lines and drops the line breaks.
                String encodedVal = android.util.Base64.encodeToString(Value.getBytes(), android.util.Base64.NO_WRAP);
                SaveDataMgr.Save(key, encodedVal);
                Log.d("oldWebView","Convert! key: " + key);
            }
            c.moveToNext();
        }
        c.close();
        database.close();
    }
}
