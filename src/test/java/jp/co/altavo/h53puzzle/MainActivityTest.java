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

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T extends View> T find(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    private int gravity(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    private String pageGot() {
        return shadowOf(find(WebView.class)).getLastLoadedUrl();
    }

    private void echo(String json) {
        ((WebAppInterface) shadowOf(find(WebView.class)).getJavascriptInterface("echo")).echo(json, null);
    }

    private String saved(String key) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), key).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startShowsTheGameSizedToTheScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals("https://puzzle-assets.example/assets/HTML5Game/index_AWV.html", pageGot());
        controller.start().postCreate(null).resume().visible();
        WebView game = find(WebView.class);
        assertTrue(shadowOf(game).getJavascriptInterface("echo") instanceof WebAppInterface);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, game.getLayoutParams().width);
        assertEquals((int) Math.ceil(width * 800 / 640.0), game.getLayoutParams().height);
    }
}
