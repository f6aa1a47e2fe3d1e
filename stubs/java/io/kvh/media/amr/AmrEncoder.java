/*
 * Stand-in for the AMR-NB encoder (io.kvh.media.amr.AmrEncoder, a JNI wrapper of opencore-amr; not
 * served, and no AMR encoder is available here): a plain stand-in that lets recording run — each
 * 160-sample frame becomes a valid AMR-NB "no data" frame (header byte only), so the output is a
 * well-formed AMR file that plays as silence.
 */
package io.kvh.media.amr;

public class AmrEncoder {

    public enum Mode {
        MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122, MRDTX
    }

    private static final int FRAME_TYPE_NO_DATA = 15;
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
        if (!initialized || in == null || in.length < 160 || out == null || out.length < 1) {
            return -1;
        }
        out[0] = (byte) ((FRAME_TYPE_NO_DATA << 3) | 0x04);
        return 1;
    }

    public static void exit() {
        initialized = false;
    }
}
