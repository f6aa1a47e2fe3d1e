/*
 * Stands for the native side of android-gif-drawable (pl.droidsonroids.gif.GifInfoHandle, backed by
 * libpl_droidsonroids_gif.so), which cannot load on the test JVM. The library is not loaded; a GIF
 * opened from a file or a resource is read on the JVM (its logical screen size from the header, its
 * first frame through javax.imageio) and shown as a still picture: rendering draws that frame and
 * reports the animation as ended. robolectric.properties registers it for every test, as the native
 * library is missing from every test JVM.
 */
package com.jalvifen.zenvafen3;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private byte[] gif = new byte[0];
    private int width;
    private int height;
    private boolean recycled;

    @Implementation
    protected static void __staticInitializer__() {
        // the native library is not loaded
    }

    @Implementation
    protected void __constructor__(String path) throws IOException {
        open(Files.readAllBytes(Paths.get(path)));
    }

    @Implementation
    protected void __constructor__(AssetFileDescriptor afd) throws IOException {
        try (InputStream in = afd.createInputStream()) {
            open(in.readAllBytes());
        }
    }

    private void open(byte[] data) throws IOException {
        if (data.length < 10 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') throw new IOException("not a GIF");
        gif = data;
        width = (data[6] & 0xff) | (data[7] & 0xff) << 8;
        height = (data[8] & 0xff) | (data[9] & 0xff) << 8;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected int getNumberOfFrames() {
        return 1;
    }

    /** Draws the first frame into the buffer; -1: no further frame to schedule. */
    @Implementation
    protected long renderFrame(Bitmap buffer) {
        try {
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(gif));
            if (frame != null) {
                int w = Math.min(frame.getWidth(), buffer.getWidth());
                int h = Math.min(frame.getHeight(), buffer.getHeight());
                int[] pixels = frame.getRGB(0, 0, w, h, null, 0, w);
                buffer.setPixels(pixels, 0, w, 0, 0, w, h);
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable frame leaves the buffer blank
        }
        return -1;
    }

    @Implementation
    protected boolean isAnimationCompleted() {
        return true;
    }

    @Implementation
    protected void recycle() {
        recycled = true;
        gif = new byte[0];
    }

    @Implementation
    protected boolean isRecycled() {
        return recycled;
    }
}
