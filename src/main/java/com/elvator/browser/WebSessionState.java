package com.elvator.browser;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import remote.service.api.IRemoteService;

import com.elvator.common.CallHelper;
import com.elvator.common.SpeechManager;

import java.util.HashMap;

/**
 * Shared browsing state, created once on first use: focused link text, block selection and titles
 * remembered per URL.
 */
public class WebSessionState {
    private static WebSessionState instance;
    public static IRemoteService service = null;
    /**
     * Keeps the static service field in step with the binding and passes each change, including
     * null on disconnect, to SpeechManager.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder obj) {
            service = IRemoteService.Stub.asInterface(obj);
            SpeechManager.getInstance().onRemoteServiceChanged(service, CallHelper.serviceKey, serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            SpeechManager.getInstance().onRemoteServiceChanged(service, CallHelper.serviceKey, serviceConnection);
        }
    };

    /**
     * Static, so saved titles outlive any replacement of the instance.
     */
    private static HashMap<String, String> titleByUrl = new HashMap<>();

    private String currentUrl = null;
    private String currentTitle = null;
    private String lastTitle = null;
    private StringBuilder blockText = null;
    private String linkText = null;
    private boolean blockSelecting = false;
    private boolean copyLinkEnabled = false;

    public static WebSessionState getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new WebSessionState();
        return instance;
    }

    public void clearCurrent() {
        currentUrl = null;
        currentTitle = null;
    }

    /**
     * Saves nothing until a last title has been set. A later save for the same URL overwrites it.
     */
    public void saveTitle(String url_str) {
        if (lastTitle != null) {
            titleByUrl.put(url_str, lastTitle);
        }
    }

    public void setCopyLinkEnabled(boolean enabled) {
        copyLinkEnabled = enabled;
    }

    public String getLinkText() {
        return linkText;
    }

    /**
     * Pieces are joined with a fullwidth comma. For example, a start point on link "A" followed by
     * appending "B" gives "A，B".
     */
    public void appendBlockText(String text) {
        if (blockText == null) {
            blockText = new StringBuilder();
        } else if (blockText.length() > 0) {
            blockText.append('\uff0c');
        }
        blockText.append(text);
    }

    /**
     * Turning selection on discards any earlier block. Turning it off keeps the text for copying.
     */
    public void setBlockSelecting(boolean enable) {
        blockSelecting = enable;
        if (blockSelecting) {
            blockText = new StringBuilder();
            if (linkText != null) {
                blockText.append(linkText);
            }
        }
    }

    /**
     * Never returns null. It returns "" when nothing has been collected.
     */
    public String getBlockText() {
        if (blockText != null) {
            return blockText.toString();
        }
        blockText = null;
        return "";
    }

    public void setCurrentTitle(String title) {
        currentTitle = title;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setCurrentUrl(String url_str) {
        currentUrl = url_str;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Returns null when no title was saved for the URL.
     */
    public String getSavedTitle(String url) {
        if (titleByUrl.containsKey(url)) {
            return titleByUrl.get(url);
        }
        return null;
    }

    public void removeTitle(String url) {
        titleByUrl.remove(url);
    }

    public boolean isCopyLinkEnabled() {
        return copyLinkEnabled;
    }

    public void setLinkText(String text) {
        linkText = text;
    }

    public boolean isBlockSelecting() {
        return blockSelecting;
    }

    public void setLastTitle(String title) {
        lastTitle = title;
    }
}
