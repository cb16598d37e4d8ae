// Stand-in for Crosswalk's XWalkView (a web runtime, not served): an empty View that runs no
// script and keeps what it was last given, so that a caller can see it.
package org.xwalk.core;

import android.content.Context;
import android.view.View;
import android.webkit.ValueCallback;

public class XWalkView extends View {
    private String url;
    private String lastScript;
    private boolean timersPaused;
    private boolean hidden;
    private boolean destroyed;

    public XWalkView(Context context) {
        super(context);
    }

    public void load(String url, String content) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        lastScript = script;
    }

    public String getLastScript() {
        return lastScript;
    }

    public void pauseTimers() {
        timersPaused = true;
    }

    public void resumeTimers() {
        timersPaused = false;
    }

    public boolean areTimersPaused() {
        return timersPaused;
    }

    public void onHide() {
        hidden = true;
    }

    public void onShow() {
        hidden = false;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void onDestroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
