/*
 * Stand-in for the common widget helper, outside code that no registry serves: sets the window's
 * display-cutout mode.
 */
package com.base.commonwidget;

import android.os.Build;
import android.view.WindowManager;

public final class a_2 {
    public static void a(WindowManager.LayoutParams params, int mode) {
        if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = mode;
        }
    }
}
