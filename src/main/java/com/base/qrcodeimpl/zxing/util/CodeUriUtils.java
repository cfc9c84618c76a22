/*
 * Reads a QR code out of an image uri. The stream is opened through the application given to
 * setApplication, so that call must come first. The image is then decoded into a bitmap, copied
 * into ARGB pixels and handed to ZXing's QR reader. Any failure along the way ends the lookup.
 */
package com.base.qrcodeimpl.zxing.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the QR code of an image.
 */
public final class CodeUriUtils {
    private static Application application;

    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * The text of the image's QR code; null when the image can't be read or holds none.
     */
    public static String parseCode(Uri uri) {
        Bitmap bitmap;
        try (InputStream in = application.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 4000 × 3000 picture takes 12,000,000 ints, about 48 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing search longer. Only QR codes are read here, unlike the camera
        // path's MultiFormatReader.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
