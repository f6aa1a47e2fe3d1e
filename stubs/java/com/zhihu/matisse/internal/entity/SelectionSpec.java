/*
 * Stand-in for Matisse's SelectionSpec (com.zhihu.matisse.internal.entity; the app's fork calls it
 * GlobalConfig): the one picker configuration that SelectionCreator fills in and the picker, the
 * preview and the crop screen read — types, theme, counts, capture, crop settings, the image
 * engine, the selection listener and the current selection.
 */
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.ui.widget.CropImageView;
import com.zhihu.matisse.listener.OnSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class SelectionSpec {
    public Set<MimeType> mimeTypeSet = EnumSet.allOf(MimeType.class);
    public boolean showSingleMediaType;
    public int themeId;
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public boolean countable;
    public int maxSelectable = 1;
    public boolean capture;
    /** Opens the camera at once instead of the album. */
    public boolean captureOnly;
    public CaptureStrategy captureStrategy;
    public int spanCount = 3;
    public float thumbnailScale = 0.5f;
    public ImageEngine imageEngine;
    public boolean autoHideToolbar;
    public boolean showPreview = true;
    public OnSelectedListener selectionListener;
    public String accentColor;

    public boolean crop;
    public int cropFocusWidth;
    public int cropFocusHeight;
    public int cropWidth;
    public int cropHeight;
    public CropImageView.Style cropFocusStyle = CropImageView.Style.RECTANGLE;
    public boolean cropLockAspectRatio;
    public File cropCacheDir;

    public boolean darkMode;
    /** The picker offers its toolbar action (the done button). */
    public boolean actionEnabled;
    /** The action is done: as many items as allowed are selected. */
    public boolean actionFinished;
    /** 1 = pick one item, 2 = pick several. */
    public int selectionMode = 1;

    public final List<Item> selectedItems = new ArrayList<>();

    private static SelectionSpec instance = new SelectionSpec();

    public static SelectionSpec getInstance() {
        return instance;
    }

    /** A fresh configuration, as each picker start gets. */
    public static SelectionSpec getCleanInstance() {
        instance = new SelectionSpec();
        return instance;
    }

    public boolean needOrientationRestriction() {
        return orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public boolean isMultiSelect() {
        return maxSelectable > 1;
    }

    public boolean isItemSelected(Item item) {
        return selectedItems.contains(item);
    }
}
