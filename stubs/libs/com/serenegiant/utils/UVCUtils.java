// Stand-in for com.serenegiant UVC camera library (native USB camera access can't run here): called members only.
package com.serenegiant.utils;

import android.content.Context;

public class UVCUtils {
    private UVCUtils() {}

    public static void init(Context context) {}
}
