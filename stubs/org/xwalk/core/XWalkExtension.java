// Stand-in for Crosswalk's XWalkExtension (a web runtime, not served): runs no script and keeps
// the message last posted, so that a caller can see it.
package org.xwalk.core;

public abstract class XWalkExtension {
    private String lastMessage;

    public XWalkExtension(String name, String jsApi) {
    }

    public abstract void onMessage(int instanceId, String message);

    public abstract String onSyncMessage(int instanceId, String message);

    public void postMessage(int instanceId, String message) {
        lastMessage = message;
    }

    public String getLastMessage() {
        return lastMessage;
    }
}
