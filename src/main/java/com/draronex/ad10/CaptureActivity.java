/*
 * Shows a barcode scanner and sends the first text it reads to the page through
 * HardwareMessage.sendDeviceInfo, then closes. The camera view is resumed only once the camera
 * permission is held: in onResume if it was already granted, or in the permission result after the
 * user grants it. onPause pauses the view again. A refusal is passed on to MainActivity's handler
 * under the same request code, and then the activity closes.
 */
package com.draronex.ad10;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.draronex.ad10.databinding.ActivityCaptureBinding;
import com.draronex.msg.HardwareMessage;

/**
 * QR code scanner opened by HardwareMessage "WCB_ScanQRCode": the first text read goes to the page
 * through HardwareMessage.sendDeviceInfo. A denied camera goes to MainActivity's permission result.
 */
public class CaptureActivity extends AppCompatActivity {

    private ActivityCaptureBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCaptureBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The callback gets one decoded result, and the activity closes right after sending it, so
        // no second scan reaches the page.
        binding.dbvCustom.decodeSingle(result -> {
            new HardwareMessage().sendDeviceInfo(result.getText());
            finish();
        });
        // Only CAMERA is checked here, but READ_EXTERNAL_STORAGE is requested with it under the
        // same code.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    HardwareMessage.CAMERA_REQ_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission the view stays paused here, and onRequestPermissionsResult
        // resumes it once the camera is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            binding.dbvCustom.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses on every pause, even if the view was never resumed, so it matches either resume
        // path.
        binding.dbvCustom.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry decides, which is CAMERA because it comes first in the request
        // array.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            binding.dbvCustom.resume();
        } else {
            // request 111 of MainActivity: it offers the settings when the camera stays denied
            MainActivity.getActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Closes after the refusal is forwarded, so the scanner never stays open without a
            // camera.
            finish();
        }
    }
}
