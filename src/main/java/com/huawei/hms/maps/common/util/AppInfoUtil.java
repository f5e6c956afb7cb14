/*
 * Checks that an app id can be found, first through the value a returns for the key
 * "client/app_id" and then through the manifest meta-data entry "com.huawei.hms.client.appid".
 * Only a is public; it calls b, which falls back to c whenever the first lookup is empty or null.
 * If both are empty, a logs an error and throws RuntimeRemoteException.
 */
package com.huawei.hms.maps.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.hms.maps.model.RuntimeRemoteException;
import com.huawei.hms.maps.util.LogM;

import e.d.a.c.a;

/**
 * Utility for getting app id
 */
public final class AppInfoUtil {

    public static void a(Context context) {
        // The check compares against "" because c returns "" both when the meta-data entry is
        // absent and when the package lookup fails.
        if ("".equals(b(context))) {
            LogM.e("ConfigCheckUtil", "AppId is null. Please check if agconnect-services.json file is is added in app project.");
            throw new RuntimeRemoteException("AppId is null. Please check if agconnect-services.json file is is added in app project.");
        }
    }

    private static String b(Context context) {
        String str = a.a(context).c("client/app_id");
        return !TextUtils.isEmpty(str) ? str : c(context);
    }

    private static String c(Context context) {
        try {
            Object obj = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 128).metaData.get("com.huawei.hms.client.appid");
            if (obj != null) {
                String str = String.valueOf(obj);
                // A meta-data value such as "appid=12345" is returned as "12345", since the
                // six-character prefix is dropped; a value without the prefix is returned
                // unchanged.
                return str.startsWith("appid=") ? str.substring(6) : str;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls through to the empty app id
        }
        return "";
    }
}
