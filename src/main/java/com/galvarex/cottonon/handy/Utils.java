package com.galvarex.cottonon.handy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galvarex.cottonon.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;

public class Utils {
    /**
     * The value stored under key, or fallback when the map is null or has no non-null value for
     * the key.
     */
    public static Object optMapValue(Map<String, ?> map, String key, Object fallback) {
        // A key mapped to null counts as missing. The value isn't type-checked, so the caller
        // casts it.
        Object value = (map != null) ? map.get(key) : null;
        return (value != null) ? value : fallback;
    }

    /**
     * The MD5 of the file's content as 32 lower-case hex digits, the form the server sends. A file
     * that cannot be read gives "", which matches no real digest.
     */
    public static String md5Digest(File file) {
        InputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            input = new FileInputStream(file);

            // Read in 8 KB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }

            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // & 0xff gives 0–255, and %02x pads each byte to two digits (5 gives "05"), so 16
                // bytes always give 32 digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (Exception exception) {
            App.logf("Utils.md5Digest() exception for file %s: %s", file, exception.toString());
            return "";
        }
        finally {
            if (input != null) {
                try {
                    // A failed close is ignored, because the digest or the failure has already
                    // been settled.
                    input.close();
                }
                catch (Exception ignore) { }
            }
        }
    }

    /**
     * A copy of the bitmap with its corners rounded to the given radius in pixels; a radius of half
     * the side turns a square into a circle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        // Same size as the input, and ARGB_8888, so the cut-away corners can be transparent. The
        // input bitmap isn't changed.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // The rounded shape is drawn first, then the bitmap only where the shape is.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
