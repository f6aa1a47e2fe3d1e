/*
 * Stand-in for the image compressor the app uses (package imagecompressor, as the app imports it):
 * reads an image from a Uri, scales it down so that its long side is at most 1280 px, and writes it
 * as a JPEG (quality 80; PNG/WebP keep their format) into the target folder under a name starting
 * with the given prefix. With compression off the bytes are copied as they are.
 */
package imagecompressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCompressor {
    private static final int MAX_SIDE = 1280;

    private final Context context;
    private final String targetDir;
    private final String filename;
    private final boolean compress;

    private ImageCompressor(Builder builder) {
        this.context = builder.context;
        this.targetDir = builder.targetDir;
        this.filename = builder.filename;
        this.compress = builder.compress;
    }

    public static class Builder {
        private final Context context;
        private String targetDir;
        private String filename = "";
        private boolean compress = true;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.targetDir = this.context.getCacheDir().getAbsolutePath();
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder enableCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public ImageCompressor build() {
            return new ImageCompressor(this);
        }
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new java.io.FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    /** Writes the (compressed) copy and returns its file. */
    public File compress(Uri uri) throws IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String type = context.getContentResolver().getType(uri);
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String ext = ".jpg";
        if ("image/png".equals(type) || path.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
            ext = ".png";
        } else if ("image/webp".equals(type) || path.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP;
            ext = ".webp";
        }
        File out = new File(dir, filename + System.currentTimeMillis() + ext);
        if (!compress) {
            try (InputStream in = open(uri); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            }
            return out;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > MAX_SIDE) {
            float scale = MAX_SIDE / (float) longSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(format, 80, os);
        } finally {
            bitmap.recycle();
        }
        return out;
    }
}
