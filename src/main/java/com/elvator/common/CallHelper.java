package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.HapticFeedbackConstants;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Device and app helpers shared by the screens. context is an app-wide context (never a screen,
 * which this static would keep alive); serviceKey identifies this app to the speech host service.
 */
public class CallHelper {
    public static Context context;
    public static String serviceKey;

    public static void attach(Context c) {
        context = c.getApplicationContext();
    }

    public static void prepare(Context c) {
        serviceKey = c.getPackageName();
    }

    /** Places a call to number; simSlot -1 lets the phone choose the line. */
    public static void call(Activity activity, Context c, String number, int simSlot) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        if (simSlot >= 0) {
            intent.putExtra("com.android.phone.extra.slot", simSlot);
        }
        activity.startActivity(intent);
    }

    public static String formatFileSize(Context c, long size) {
        return Formatter.formatFileSize(c, size);
    }

    /** Manufacturer, model and product joined by '_', e.g. samsung_GT-B5510_GT-B5510. */
    public static String getDeviceModel() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
    }

    public static File getStorageDirectory(Context c) {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean hasSdCard(Context c) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True on phones with a hardware keypad, whose keys may be tapped for page up and down. */
    public static boolean hasKeyTapSupport() {
        return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    public static void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /** Feedback that a user action has been taken. */
    public static void prepareAction(Activity activity) {
        activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** A one-line field whose keyboard action confirms, with the keyboard shown. */
    public static void prepareEditText(EditText editText) {
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        showKeyboard(editText);
    }

    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
