/*
 * Keeps browser state that several screens read and write through one lazily created instance, and
 * tracks the remote service binding. The connection callbacks store the bound IRemoteService in a
 * static field and pass it, or null on disconnect, to SpeechManager with the service key and the
 * connection itself. Element indexes move in two steps: setLastElemIndex records the latest one,
 * and saveElemIndex files it under a URL for getSavedElemIndex to return later.
 */
package com.elvator.browser;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import remote.service.api.IRemoteService;

import com.elvator.common.CallHelper;
import com.elvator.common.SpeechManager;

import java.util.HashMap;

/**
 * Shared browsing state, created once on first use: focused link text, block selection, the focused
 * form field's value and page-script element indexes remembered per URL.
 */
public class WebSessionState {
    private static WebSessionState instance;
    public static IRemoteService service = null;
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IRemoteService.Stub.asInterface(binder);
            SpeechManager.getInstance().onRemoteServiceChanged(service, CallHelper.serviceKey, serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            SpeechManager.getInstance().onRemoteServiceChanged(service, CallHelper.serviceKey, serviceConnection);
        }
    };

    /**
     * Static, so saved element indexes outlive any replacement of the instance.
     */
    private static HashMap<String, String> elemIndexByUrl = new HashMap<>();

    private String editInputText = null;
    private String comboBoxValue = null;
    private String lastElemIndex = null;
    /**
     * Null until selection starts or text is appended.
     */
    private StringBuilder blockText = null;
    private String linkText = null;
    private boolean blockSelecting = false;
    private boolean copyLinkEnabled = false;

    /**
     * Not synchronized, so concurrent first calls could each create an instance.
     */
    public static WebSessionState getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new WebSessionState();
        return instance;
    }

    /**
     * Clears only the form field values; link text, block state and element indexes stay.
     */
    public void clearCurrent() {
        editInputText = null;
        comboBoxValue = null;
    }

    /**
     * Saves nothing until a last element index has been set. A later save for the same URL overwrites it.
     */
    public void saveElemIndex(String url) {
        if (lastElemIndex != null) {
            // Keyed by the URL string exactly as given, so the same page under a different URL
            // string is a separate entry.
            elemIndexByUrl.put(url, lastElemIndex);
        }
    }

    public void setCopyLinkEnabled(boolean enabled) {
        copyLinkEnabled = enabled;
    }

    public String getLinkText() {
        return linkText;
    }

    /**
     * Adds a full-width comma between pieces but not before the first: appending a and then b to a
     * fresh block gives a, the comma, then b.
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
     * Turning selection on discards any earlier block and starts a new one that holds the link
     * text. Turning it off keeps the text for getBlockText.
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
     * Returns an empty string when no block was ever started.
     */
    public String getBlockText() {
        if (blockText != null) {
            return blockText.toString();
        }
        blockText = null;
        return "";
    }

    public void setComboBoxValue(String value) {
        comboBoxValue = value;
    }

    public String getComboBoxValue() {
        return comboBoxValue;
    }

    public void setEditInputText(String text) {
        editInputText = text;
    }

    public String getEditInputText() {
        return editInputText;
    }

    /**
     * Returns null when no element index was saved for the URL.
     */
    public String getSavedElemIndex(String url) {
        if (elemIndexByUrl.containsKey(url)) {
            return elemIndexByUrl.get(url);
        }
        return null;
    }

    /**
     * A URL with no saved index is ignored.
     */
    public void removeElemIndex(String url) {
        elemIndexByUrl.remove(url);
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

    public void setLastElemIndex(String index) {
        lastElemIndex = index;
    }
}
