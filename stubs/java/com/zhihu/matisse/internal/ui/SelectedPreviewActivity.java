/*
 * Stand-in for Matisse's SelectedPreviewActivity (com.zhihu.matisse.internal.ui): previews the
 * items selected so far.
 */
package com.zhihu.matisse.internal.ui;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class SelectedPreviewActivity extends BasePreviewActivity {
    @Override
    protected List<Item> loadItems() {
        return new ArrayList<>(spec.selectedItems);
    }
}
