/*
 * Checks the in-app upgrade against the local server. After the boot page's result, MainActivity
 * offers a newer version in a dialog. Update downloads the apk to MainApplication.helper.file and
 * asks for install-from-unknown-sources permission while it is missing. Once that is granted and
 * the result returns, an ACTION_VIEW install intent goes out through the app's FileProvider.
 * Calling helper.start(true) again shows the dialog once more, and its close button dismisses it.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import local.server.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

    /** The upgrade dialog shown now, or null. */
    private static Dialog upgradeDialog() {
        // The upgrade dialog is told apart from other shown dialogs by its btn_update view, and
        // only a dialog still showing counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.btn_update) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        TestServer.get();
        PageCall page = PageCall.start();
        MainActivity main = page.activity;
        // Screens.started also drains every start recorded before the boot page, so later lookups
        // see only newer starts.
        shadowOf(main).receiveResult(Screens.started(BootPageActivity.class), Activity.RESULT_OK, null);

        Screens.until(() -> upgradeDialog() != null, 5000);
        Dialog dialog = upgradeDialog();
        assertEquals(main.getString(R.string.text_update_title), ((TextView) dialog.findViewById(R.id.text_title)).getText());
        dialog.findViewById(R.id.btn_update).performClick();
        assertFalse(dialog.isShowing());

        // installs from unknown sources are not allowed yet: the app asks for them first
        Intent[] ask = new Intent[1];
        Screens.until(() -> (ask[0] = Screens.started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) != null, 5000);
        assertEquals("apk 9.9.9", new String(Files.readAllBytes(MainApplication.helper.file.toPath()), StandardCharsets.UTF_8));
        // No install intent may go out while installs from unknown sources are still refused.
        assertNull(Screens.started(Intent.ACTION_VIEW));
        // Allowing installs and returning from the settings screen must lead straight to the
        // install intent, using the file already downloaded.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(ask[0], Activity.RESULT_OK, null);

        Intent install = Screens.started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.draronex.ad10.fileprovider", install.getData().getAuthority());

        MainApplication.helper.start(true);
        Screens.until(() -> upgradeDialog() != null, 5000);
        upgradeDialog().findViewById(R.id.btn_close).performClick();
        assertNull(upgradeDialog());
    }
}
