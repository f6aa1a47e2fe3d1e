/*
 * Stand-in for Matisse's OnSelectedListener (com.zhihu.matisse.listener): told the selected Uris
 * and paths each time the picker's selection changes.
 */
package com.zhihu.matisse.listener;

import android.net.Uri;

import java.util.List;

public interface OnSelectedListener {
    void onSelected(List<Uri> uriList, List<String> pathList);
}
