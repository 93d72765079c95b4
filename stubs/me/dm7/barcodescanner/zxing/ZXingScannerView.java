/*
 * Stand-in for the barcodescanner camera view, which no registry here serves and which drives a
 * camera device: a plain view with the members that the app calls. It never opens a camera, so it
 * never reports a result.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context) {
        super(context);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setAutoFocus(boolean state) {
    }

    public void setBorderCornerRadius(int borderCornerRadius) {
    }

    public void setAspectTolerance(float aspectTolerance) {
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
    }

    public void stopCamera() {
    }
}
