/*
 * Robolectric tests that drive MainActivity through its lifecycle and check what it builds: a
 * WebView game page scaled to the screen, an optional image banner, a bottom ad banner, and a JSON
 * bridge named "echo" that saves and loads values, shows interstitial ads and answers by loading
 * or evaluating script. The helpers search the content view's direct children and read the WebView
 * shadow's latest loaded URL or evaluated script, so each assertion sees only the most recent
 * call. One test forces SDK 28 to check the Crosswalk path instead. Another seeds an old Crosswalk
 * local-storage database and checks that its values are moved into per-key files.
 */
package jp.co.altavo.h53puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup() runs create, start, postCreate, resume and visible, so views exist and onResume
     * effects have happened before a test looks at them.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Returns the first direct child of the content frame with the given type, or null when there
     * is none; tests rely on null to show that a view was never added.
     */
    private <T extends View> T find(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException if the view was added with layout params other than FrameLayout's.
     */
    private int gravity(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    /**
     * Holds only the latest loadUrl, so a later "javascript:" URL replaces the page address here.
     */
    private String pageGot() {
        return shadowOf(find(WebView.class)).getLastLoadedUrl();
    }

    private String scriptRun() {
        return shadowOf(find(WebView.class)).getLastEvaluatedJavascript();
    }

    /**
     * Calls the bridge object directly with a null second argument, in place of the page calling
     * it through the JavaScript interface.
     */
    private void echo(String json) {
        ((WebAppInterface) shadowOf(find(WebView.class)).getJavascriptInterface("echo")).echo(json, null);
    }

    /**
     * Throws if no file exists for the key, so a missing save fails the test instead of comparing
     * as empty.
     */
    private String saved(String key) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), key).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startShowsTheGameSizedToTheScreen() {
        // Only create() has run here, so the URL check shows that the page load starts in
        // onCreate.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals("https://puzzle-assets.example/assets/HTML5Game/index_AWV.html", pageGot());
        controller.start().postCreate(null).resume().visible();
        WebView game = find(WebView.class);
        assertTrue(shadowOf(game).getJavascriptInterface("echo") instanceof WebAppInterface);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, game.getLayoutParams().width);
        // Height follows a 640 by 800 ratio, rounded up: a width of 480 gives 600.0, so 600, while
        // 481 gives 601.25, so 602.
        assertEquals((int) Math.ceil(width * 800 / 640.0), game.getLayoutParams().height);
    }

    @Test
    public void webViewClientServesTheGameFromAssets() throws Exception {
        start();
        WebView game = find(WebView.class);
        // A request for the assets path is answered with the packaged asset bytes; any other path
        // returns null.
        WebResourceResponse page = game.getWebViewClient().shouldInterceptRequest(game,
                request("https://puzzle-assets.example/assets/HTML5Game/index_AWV.html"));
        try (InputStream asset = activity.getAssets().open("HTML5Game/index_AWV.html")) {
            assertArrayEquals(asset.readAllBytes(), page.getData().readAllBytes());
        }
        assertNull(game.getWebViewClient().shouldInterceptRequest(game,
                request("https://puzzle-assets.example/other/index_AWV.html")));
    }

    /**
     * Every method called on this proxy returns the parsed Uri, so only getUrl gets an answer of
     * the right type.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void ownGamesBannerOnlyWhenThereIsRoomBelowTheGame() {
        // At 360dp wide the game is 360*800/640 = 450dp tall, which leaves about 190dp of the
        // 640dp height for the banner.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        start();
        ImageView banner = find(ImageView.class);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, gravity(banner));
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        assertEquals(Gravity.CENTER, gravity(find(WebView.class)));
        banner.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.applist.example/AppList/AppList.php", intent.getDataString());

        // At 320dp wide the game is 400dp tall, leaving only about 70dp of 470dp, so no banner is
        // added and the game sits at the top.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        start();
        assertNull(find(ImageView.class));
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, gravity(find(WebView.class)));
    }

    @Test
    public void crosswalkPathBelowApi29() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by the whole test run, so the finally block restores it for
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            start();
            XWalkView xwalk = find(XWalkView.class);
            assertEquals("file:///android_asset/HTML5Game/index.html", xwalk.getUrl());
            assertNull(find(WebView.class));

            ExtensionEcho extension = ReflectionHelpers.getField(activity, "m_Extension");
            // On the Crosswalk path, Type 0 posts "success" and runs adsEnd. Text that is not
            // JSON, or JSON with no Type, posts "error".
            extension.onMessage(1, "{\"Type\":0}");
            assertEquals("success", extension.getLastMessage());
            assertEquals("SU_Api.adsEnd();", xwalk.getLastScript());
            extension.onMessage(1, "not json");
            assertEquals("error", extension.getLastMessage());
            extension.onMessage(1, "{\"Opt\":\"x\"}");
            assertEquals("error", extension.getLastMessage());
            assertEquals("From java sync: hi", extension.onSyncMessage(1, "hi"));

            // Pause both pauses timers and hides the view, resume undoes both, and destroy reaches
            // the view's onDestroy.
            controller.pause();
            assertTrue(xwalk.areTimersPaused() && xwalk.isHidden());
            controller.resume();
            assertFalse(xwalk.areTimersPaused() || xwalk.isHidden());
            controller.pause().stop().destroy();
            assertTrue(xwalk.isDestroyed());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void savesAndLoadsValuesForThePage() throws Exception {
        start();
        // Type 101 writes Value to a file named by Key. Type 100 answers by evaluating
        // setItemFromNative with the key and the stored value.
        echo("{\"Type\":101,\"Key\":\"k\",\"Value\":\"v\"}");
        assertEquals("v", saved("k"));
        echo("{\"Type\":100,\"Key\":\"k\"}");
        assertEquals("AWVLocalStorage.setItemFromNative(\"k\",\"v\");", scriptRun());
        // A key that was never saved comes back as the quoted string "null", not as JavaScript
        // null.
        echo("{\"Type\":100,\"Key\":\"never\"}");
        assertEquals("AWVLocalStorage.setItemFromNative(\"never\",\"null\");", scriptRun());
        // Double quotes come back escaped in the script, while the single quote and "%22" pass
        // through unchanged.
        echo("{\"Type\":101,\"Key\":\"it's\",\"Value\":\"say \\\"100%22\\\"\"}");
        echo("{\"Type\":100,\"Key\":\"it's\"}");
        assertEquals("AWVLocalStorage.setItemFromNative(\"it's\",\"say \\\"100%22\\\"\");", scriptRun());
        // A key with "../" must not create a file outside the files directory; reading it back
        // gives "null", and the slash is escaped as "\/".
        echo("{\"Type\":101,\"Key\":\"../x\",\"Value\":\"v\"}");
        assertFalse(new File(activity.getFilesDir().getParentFile(), "x").exists());
        echo("{\"Type\":100,\"Key\":\"../x\"}");
        assertEquals("AWVLocalStorage.setItemFromNative(\"..\\/x\",\"null\");", scriptRun());
    }

    @Test
    public void interstitialAdEndsWithAdsEndAndLoadsTheNext() {
        start();
        // The interstitial is held in a static field, so the test can read it and swap it without
        // a handle on an activity instance.
        InterstitialAd ad = ReflectionHelpers.getStaticField(MainActivity.class, "m_InterstitialAd");
        assertTrue(ad.isLoaded());
        // A loaded ad shows and closes at once, which sends adsEnd and loads the next ad, so
        // isLoaded is true again afterwards.
        echo("{\"Type\":0}");
        assertEquals("javascript:SU_Api.adsEnd();", pageGot());
        assertTrue(ad.isLoaded());

        InterstitialAd notReady = new InterstitialAd(activity);
        ReflectionHelpers.setStaticField(MainActivity.class, "m_InterstitialAd", notReady);
        // With an unready ad while paused, adsEnd is still sent, and no load is requested on that
        // ad.
        controller.pause();
        echo("{\"Type\":0}");
        assertEquals("javascript:SU_Api.adsEnd();", pageGot());
        assertFalse(notReady.isLoaded());
    }

    @Test
    public void otherBridgeMessagesReachNothing() {
        start();
        String before = pageGot();
        // Types 1 and 7 and malformed text leave the page URL unchanged.
        echo("{\"Type\":1}");
        echo("{\"Type\":7}");
        echo("not json");
        echo("{\"Type\":7,\"Opt\":\"option text\"}");
        assertEquals(before, pageGot());
        // get(0) being the Opt text shows that the Type 7 message without Opt logged nothing under
        // this tag.
        assertEquals("option text", ShadowLog.getLogsForTag("newWebView").get(0).msg);
    }

    @Test
    public void bottomBannerLoadsAtTheBottom() {
        start();
        AdView banner = find(AdView.class);
        assertEquals(AdSize.SMART_BANNER, banner.getAdSize());
        assertEquals(MainActivity.BtmBannerID, banner.getAdUnitId());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, gravity(banner));
        assertTrue(banner.isLoading());
    }

    @Test
    public void pauseResumeAndBackOnTheWebViewPath() {
        start();
        controller.pause();
        assertEquals("javascript:SnlSound.HiddenEvent();", pageGot());
        controller.resume();
        assertEquals("javascript:SnlSound.VisibleEvent();", pageGot());
        // onKeyDown returns false for back, yet the activity is not finishing, so back does not
        // close the game.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        WebView game = find(WebView.class);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(game).wasDestroyCalled());
    }

    @Test
    public void startMovesOldCrosswalkSaves() throws Exception {
        // The database sits at a fixed path under the app's data directory, holding an ItemTable
        // of key and UTF-16LE BLOB value.
        File db = new File("/data/data/jp.co.altavo.h53puzzle/app_xwalkcore/Default/Local Storage/file__0.localstorage");
        db.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            old.execSQL("CREATE TABLE ItemTable (key TEXT, value BLOB)");
            old.execSQL("INSERT INTO ItemTable VALUES (?, ?)", new Object[] {"score", "héllo".getBytes(StandardCharsets.UTF_16LE)});
            old.execSQL("INSERT INTO ItemTable VALUES (?, ?)", new Object[] {"kept", "old".getBytes(StandardCharsets.UTF_16LE)});
        }
        // A file that already exists for a key must survive the migration, so "kept" should keep
        // "mine", not the old value.
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kept");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write("mine".getBytes());
        }
        try {
            start();
        } finally {
            SQLiteDatabase.deleteDatabase(db);
            // Deletes the empty parent directories up to /data/data so that the seeded data does
            // not leak into other tests.
            for (File dir = db.getParentFile(); !dir.getPath().equals("/data/data"); dir = dir.getParentFile()) {
                dir.delete();
            }
        }
        // Migrated values are decoded from UTF-16LE, re-encoded as UTF-8 and stored as unwrapped
        // Base64: "héllo" is 6 UTF-8 bytes, which makes 8 Base64 characters.
        String encoded = Base64.encodeToString("héllo".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals(encoded, saved("score"));
        assertEquals("mine", saved("kept"));
        echo("{\"Type\":100,\"Key\":\"score\"}");
        assertEquals("AWVLocalStorage.setItemFromNative(\"score\",\"" + encoded + "\");", scriptRun());
    }
}
