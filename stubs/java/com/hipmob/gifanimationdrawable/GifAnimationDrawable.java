// Stand-in for com.hipmob.gifanimationdrawable.GifAnimationDrawable (a library not served here): an
// AnimationDrawable of a GIF's frames. It walks the GIF's blocks to find each frame, its place,
// delay and disposal, lets Android's BitmapFactory decode each frame (given to it as a one-frame
// GIF), and composes the frames onto the logical screen. It starts animating once shown, looping.
// If the frames cannot be taken apart, the image BitmapFactory decodes is its single frame.
package com.hipmob.gifanimationdrawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifAnimationDrawable extends AnimationDrawable {
    private static final int DEFAULT_DELAY_MS = 100;

    public GifAnimationDrawable(InputStream is) throws IOException {
        byte[] data = readAll(is);
        List<Bitmap> frames = new ArrayList<Bitmap>();
        List<Integer> delays = new ArrayList<Integer>();
        try {
            decodeFrames(data, frames, delays);
        }
        catch (RuntimeException ex) {
            frames.clear();
            delays.clear();
        }
        if (frames.isEmpty()) {
            Bitmap single = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (single == null) {
                throw new IOException("Not a decodable GIF image");
            }
            frames.add(single);
            delays.add(DEFAULT_DELAY_MS);
        }
        for (int i = 0; i < frames.size(); i++) {
            addFrame(new BitmapDrawable(null, frames.get(i)), delays.get(i));
        }
        setOneShot(false);
        // Armed now; frames advance once a view shows the drawable (it then has a callback).
        start();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] d, int at) {
        return (d[at] & 0xff) | ((d[at + 1] & 0xff) << 8);
    }

    /** Skips a chain of data sub-blocks starting at pos; returns the position after its terminator. */
    private static int skipSubBlocks(byte[] d, int pos) {
        while (true) {
            int size = d[pos] & 0xff;
            pos += 1;
            if (size == 0) {
                return pos;
            }
            pos += size;
        }
    }

    private static void decodeFrames(byte[] d, List<Bitmap> frames, List<Integer> delays) {
        if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
            return;
        }
        int width = u16(d, 6);
        int height = u16(d, 8);
        int screenFlags = d[10] & 0xff;
        int pos = 13;
        if ((screenFlags & 0x80) != 0) {
            pos += 3 * (1 << ((screenFlags & 0x07) + 1));
        }
        int headerEnd = pos; // header, logical screen descriptor and global colour table
        if (width <= 0 || height <= 0) {
            return;
        }

        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        int gceStart = -1;
        int gceEnd = -1;
        int delay = DEFAULT_DELAY_MS;
        int disposal = 0;

        while (pos < d.length) {
            int block = d[pos] & 0xff;
            if (block == 0x21) { // extension
                int label = d[pos + 1] & 0xff;
                if (label == 0xF9) { // graphic control: disposal and delay of the next frame
                    gceStart = pos;
                    disposal = (d[pos + 3] >> 2) & 0x07;
                    int hundredths = u16(d, pos + 4);
                    delay = hundredths > 1 ? hundredths * 10 : DEFAULT_DELAY_MS;
                }
                pos = skipSubBlocks(d, pos + 2);
                if (label == 0xF9) {
                    gceEnd = pos;
                }
            }
            else if (block == 0x2C) { // image descriptor, optional local colour table, image data
                int imageStart = pos;
                int left = u16(d, pos + 1);
                int top = u16(d, pos + 3);
                int frameWidth = u16(d, pos + 5);
                int frameHeight = u16(d, pos + 7);
                int imageFlags = d[pos + 9] & 0xff;
                pos += 10;
                if ((imageFlags & 0x80) != 0) {
                    pos += 3 * (1 << ((imageFlags & 0x07) + 1));
                }
                pos = skipSubBlocks(d, pos + 1); // LZW minimum code size, then the data
                Bitmap frame = decodeOneFrame(d, headerEnd, gceStart, gceEnd, imageStart, pos, frameWidth, frameHeight);

                Bitmap beforeFrame = disposal == 3 ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
                if (frame != null) {
                    canvas.drawBitmap(frame, left, top, null);
                    frame.recycle();
                }
                frames.add(canvasBitmap.copy(Bitmap.Config.ARGB_8888, false));
                delays.add(delay);

                if (disposal == 2) { // restore to background: clear the frame's area
                    canvas.save();
                    canvas.clipRect(left, top, left + frameWidth, top + frameHeight);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.restore();
                }
                else if (beforeFrame != null) { // restore to previous
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(beforeFrame, 0, 0, null);
                    beforeFrame.recycle();
                }
                gceStart = -1;
                gceEnd = -1;
                delay = DEFAULT_DELAY_MS;
                disposal = 0;
            }
            else { // 0x3B trailer, or anything unknown: stop here
                break;
            }
        }
        canvasBitmap.recycle();
    }

    /** Decodes one frame by giving BitmapFactory a one-frame GIF the size of that frame. */
    private static Bitmap decodeOneFrame(byte[] d, int headerEnd, int gceStart, int gceEnd, int imageStart, int imageEnd,
                                         int frameWidth, int frameHeight) {
        ByteArrayOutputStream gif = new ByteArrayOutputStream(headerEnd + (imageEnd - imageStart) + 16);
        byte[] header = new byte[headerEnd];
        System.arraycopy(d, 0, header, 0, headerEnd);
        header[6] = (byte) frameWidth;
        header[7] = (byte) (frameWidth >> 8);
        header[8] = (byte) frameHeight;
        header[9] = (byte) (frameHeight >> 8);
        gif.write(header, 0, header.length);
        if (gceStart >= 0) {
            gif.write(d, gceStart, gceEnd - gceStart);
        }
        byte[] image = new byte[imageEnd - imageStart];
        System.arraycopy(d, imageStart, image, 0, image.length);
        image[1] = 0; // the frame sits at the origin of its own small screen
        image[2] = 0;
        image[3] = 0;
        image[4] = 0;
        gif.write(image, 0, image.length);
        gif.write(0x3B);
        byte[] single = gif.toByteArray();
        return BitmapFactory.decodeByteArray(single, 0, single.length);
    }
}
