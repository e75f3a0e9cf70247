/*
 * Stand-in for the phone's camera (a device; tests only): a camera whose preview shows a QR code
 * holding a given text. It draws the code into one NV21 preview frame, lets the scanner's own
 * decoder (its BarcodeView's DecoderFactory) read the frame, and hands the result to the scanner
 * as zxing-android-embedded's decoder thread does: a zxing_decode_succeeded message carrying a
 * BarcodeResult, sent to the BarcodeView's result handler, which calls the decode callback.
 */
package local.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.R;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class StandInCamera {

    private StandInCamera() {
    }

    /** Shows the scanner a QR code of text; false when its decoder reads nothing in the frame. */
    public static boolean show(DecoratedBarcodeView scanner, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int w = code.getWidth();
        int h = code.getHeight();
        byte[] frame = new byte[w * h * 3 / 2]; // Y plane, then the chroma plane (grey: 128)
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i < w * h ? (byte) (code.get(i % w, i / w) ? 0 : 255) : (byte) 128;
        }
        SourceData source = new SourceData(frame, w, h, ImageFormat.NV21, 0);
        source.setCropRect(new Rect(0, 0, w, h));

        BarcodeView view = scanner.getBarcodeView();
        Result result = view.getDecoderFactory().createDecoder(new HashMap<>()).decode(source.createSource());
        // Nothing read gives false and no message, whereas zxing-android-embedded's decoder thread
        // sends zxing_decode_failed to the same handler.
        if (result == null) {
            return false;
        }
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        Message.obtain((Handler) f.get(view), R.id.zxing_decode_succeeded, new BarcodeResult(result, source)).sendToTarget();
        return true;
    }
}
