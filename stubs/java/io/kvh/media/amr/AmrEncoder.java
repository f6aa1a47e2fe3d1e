/*
 * Stand-in for the AMR-NB encoder (io.kvh.media.amr.AmrEncoder, a JNI wrapper of opencore-amr; not
 * served, and no AMR encoder is available here): a plain stand-in that lets recording run — each
 * 160-sample frame becomes a frame of the asked mode with a zero payload, so the output is a
 * well-formed AMR file of the size a real encoder gives (32 bytes a 20 ms frame in MR122), which
 * the app's minimum clip size and its bitrate-based duration read.
 */
package io.kvh.media.amr;

public class AmrEncoder {

    public enum Mode {
        MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122, MRDTX
    }

    /** Bytes of one frame, its header byte included, for each mode up to MR122 (AMR-NB's frame sizes). */
    private static final int[] FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32};
    private static boolean initialized;

    public static void init(int dtx) {
        initialized = true;
    }

    /**
     * Encodes one frame of 160 samples into out.
     *
     * @return the number of bytes written to out, or -1 when the encoder is not initialised or the
     *         mode or the buffers do not fit
     */
    public static int encode(int mode, short[] in, byte[] out) {
        if (!initialized || in == null || in.length < 160 || mode < 0 || mode >= FRAME_BYTES.length
                || out == null || out.length < FRAME_BYTES[mode]) {
            return -1;
        }
        out[0] = (byte) ((mode << 3) | 0x04);
        java.util.Arrays.fill(out, 1, FRAME_BYTES[mode], (byte) 0);
        return FRAME_BYTES[mode];
    }

    public static void exit() {
        initialized = false;
    }
}
