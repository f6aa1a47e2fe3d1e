/*
 * Stand-in for the AMR-NB encoder (io.kvh.media.amr.AmrEncoder, a JNI wrapper of opencore-amr; not
 * served, and no AMR encoder is available here): a plain stand-in that lets recording run — each
 * 160-sample frame becomes a frame of the asked mode, its header and size as opencore-amr writes
 * them (32 bytes for MR122), with no coded speech in its bits.
 */
package io.kvh.media.amr;

public class AmrEncoder {

    public enum Mode {
        MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122, MRDTX
    }

    /** Bytes of a frame in storage format, header included, by mode (MRDTX: a SID frame). */
    private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6};
    private static boolean initialized;

    public static void init(int dtx) {
        initialized = true;
    }

    /**
     * Encodes one frame of 160 samples into out.
     *
     * @return the number of bytes written to out, or -1 when the encoder is not initialised
     */
    public static int encode(int mode, short[] in, byte[] out) {
        if (!initialized || in == null || in.length < 160 || mode < 0 || mode >= FRAME_SIZES.length
                || out == null || out.length < FRAME_SIZES[mode]) {
            return -1;
        }
        out[0] = (byte) ((mode << 3) | 0x04);
        java.util.Arrays.fill(out, 1, FRAME_SIZES[mode], (byte) 0);
        return FRAME_SIZES[mode];
    }

    public static void exit() {
        initialized = false;
    }
}
