/*
 * Stand-in for Matisse's AlbumPreviewActivity (com.zhihu.matisse.internal.ui): previews the items
 * of the open album, from the one tapped.
 */
package com.zhihu.matisse.internal.ui;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class AlbumPreviewActivity extends BasePreviewActivity {
    public static final String EXTRA_ITEMS = "extra_items";
    public static final String EXTRA_POSITION = "extra_position";

    @Override
    protected List<Item> loadItems() {
        ArrayList<Item> list = getIntent().getParcelableArrayListExtra(EXTRA_ITEMS);
        return list != null ? list : new ArrayList<Item>();
    }

    @Override
    protected int startPosition() {
        return getIntent().getIntExtra(EXTRA_POSITION, 0);
    }
}
