// Stand-in for XUI (com.xuexiang.xui, not served by any registry): its theme set-up, here the
// application's own theme (an AppCompat one) put on the activity before it builds its views.
package com.xuexiang.xui;

import android.app.Activity;

public class XUI {
    private XUI() {
    }

    public static void initTheme(Activity activity) {
        // Sets the app's theme, where XUI sets its own.
        int theme = activity.getApplicationInfo().theme;
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }
}
