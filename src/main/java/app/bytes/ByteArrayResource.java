/*
 * Wraps a byte array as a Glide Resource whose reported size is the array length and whose class
 * is byte[].
 */
package app.bytes;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    @NonNull
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    @NonNull
    public byte[] get() {
        // Returns the stored array itself, not a copy, so a caller that writes to it changes this
        // resource's data.
        return data;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
