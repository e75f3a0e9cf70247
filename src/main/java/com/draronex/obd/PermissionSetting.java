package com.draronex.obd;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.yanzhenjie.permission.source.Source;

/**
 * Opens this app's page in the system settings, where a permission the user refused for good can
 * still be granted.
 */
public class PermissionSetting {
    private final Source source;

    public PermissionSetting(Source source) {
        this.source = source;
    }

    public void execute() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's details page rather than the list of apps.
        intent.setData(Uri.fromParts("package", source.getContext().getPackageName(), null));
        source.startActivity(intent);
    }
}
