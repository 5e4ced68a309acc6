package com.caltavik.android.core.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.caltavik.android.cfgmgr.CfgMgr;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the screens: device details for analytics, toasts, alerts and phone
 * number conversion.
 */
public final class Util {

    private static final String DEVICE_UUID_KEY = "DeviceUUID";

    /** Phone keypad digits for the letters A to Z. */
    private static final String KEYPAD_DIGITS = "22233344455566677778889999";

    private Util() {
    }

    /** The maker and model, e.g. "Acme Phone 5"; the model alone when it already names the maker. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /** A random id made on first use and kept in the settings, so it lasts for the install. */
    public static synchronized UUID getUUIDForDevice() {
        SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
        String uuid = settings.getString(DEVICE_UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            settings.edit().putString(DEVICE_UUID_KEY, uuid).commit();
        }
        return UUID.fromString(uuid);
    }

    /** The parameters sent with analytics events. */
    public static Map<String, String> getDeviceInfo() {
        Map<String, String> info = new HashMap<String, String>();
        info.put("device", CfgMgr.DEVICE_NAME);
        info.put("deviceId", CfgMgr.DEVICE_UUID);
        info.put("os", CfgMgr.OS_NAME);
        info.put("appVersion", CfgMgr.APP_VERSION);
        return info;
    }

    /** True when the method is declared by the app's own classes, not by the Android framework. */
    public static boolean isMethodOverriden(Method method) {
        return !method.getDeclaringClass().getName().startsWith("android.");
    }

    /** Letters become the keypad digits they share a key with; everything else is kept. */
    public static String convertPhoneLettersToNumbers(String phoneNumber) {
        StringBuilder sb = new StringBuilder(phoneNumber.length());
        for (char c : phoneNumber.toCharArray()) {
            char upper = Character.toUpperCase(c);
            sb.append(upper >= 'A' && upper <= 'Z' ? KEYPAD_DIGITS.charAt(upper - 'A') : c);
        }
        return sb.toString();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** Shows the message in a dialog with an OK button. */
    public static void alert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
