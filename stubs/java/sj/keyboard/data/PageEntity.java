/*
 * Stand-in for XhsEmoticonsKeyboard's PageEntity (sj.keyboard.data): one page of an emoticon set,
 * which makes its own view.
 */
package sj.keyboard.data;

import android.view.View;
import android.view.ViewGroup;

public interface PageEntity {
    View instantiateItem(ViewGroup container, int position, PageEntity pageEntity);
}
