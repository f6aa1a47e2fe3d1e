/*
 * Stand-in for the emoji text helper the app imports as emojitext.EmojiPattern: finds the emoji in
 * a text, one match per emoji code point (pictographs, symbols, flags' letters, skin-tone
 * modifiers).
 */
package emojitext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiPattern {
    private static final Pattern EMOJI = Pattern.compile(
            "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{2300}-\\x{23FF}\\x{1F1E6}-\\x{1F1FF}\\x{3030}\\x{303D}\\x{3297}\\x{3299}\\x{00A9}\\x{00AE}\\x{2122}]");

    public static Matcher matcher(CharSequence text) {
        return text == null ? null : EMOJI.matcher(text);
    }
}
