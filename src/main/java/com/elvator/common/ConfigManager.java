/*
 * Keeps settings in one shared Properties instance reached through getInstance(). init() points it
 * at a file, clears it and loads the file into it, and save() writes the whole set back to that
 * same path. Getters return the caller's default only when a key is absent.
 */
package com.elvator.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's key/value settings, kept in a properties file. Usable before init, which loads the
 * file at the given path; save() writes it back.
 */
public class ConfigManager {
    private static ConfigManager sInstance;
    private final Properties mValues = new Properties();
    private String mPath;

    /**
     * Creates the instance on the first call and returns it on every later one, so init(), the
     * getters and save() all share one state.
     */
    public static ConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    public static void init(String path) {
        ConfigManager config = getInstance();
        config.mPath = path;
        // Clearing before loading means a second init() with another path drops the first file's
        // keys instead of merging them.
        config.mValues.clear();
        try {
            InputStream in = new FileInputStream(path);
            try {
                config.mValues.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // No file yet: start empty.
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = mValues.getProperty(key);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defValue) {
        String value = mValues.getProperty(key);
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException;
        // the default covers only a missing key.
        return value == null ? defValue : Integer.parseInt(value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.setProperty(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        mValues.setProperty(key, value);
    }

    public void save() {
        // Before init() there is no path, so changes stay in memory only.
        if (mPath == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(mPath);
            try {
                mValues.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
