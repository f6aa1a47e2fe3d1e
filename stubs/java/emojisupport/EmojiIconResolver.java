/*
 * Stand-in for the emoji helper the app imports as emojisupport.EmojiIconResolver: the app's
 * drawable for an emoji code point (named emoji_<hex>, as the emojicon library names them), or 0.
 */
package emojisupport;

import android.content.Context;

public class EmojiIconResolver {
    public static int resolve(Context context, int codePoint) {
        String name = "emoji_" + Integer.toHexString(codePoint);
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
