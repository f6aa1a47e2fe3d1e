/*
 * Stand-in for Matisse's SelectionCreator (com.zhihu.matisse, crop-enabled fork): fills in the
 * SelectionSpec for one picker start, then starts the picker (forResult).
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.ui.widget.CropImageView;
import com.zhihu.matisse.ui.MatisseActivity;

import java.io.File;
import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final SelectionSpec spec;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.spec = SelectionSpec.getCleanInstance();
        spec.mimeTypeSet = mimeTypes;
    }

    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        spec.showSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        // A value below one is raised to one in this stub, where Matisse throws
        // IllegalArgumentException; for example, 0 gives maxSelectable 1 and selectionMode 1.
        spec.maxSelectable = Math.max(1, maxSelectable);
        spec.selectionMode = spec.maxSelectable > 1 ? 2 : 1;
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        spec.capture = enable;
        return this;
    }

    public SelectionCreator captureOnly(boolean captureOnly) {
        spec.captureOnly = captureOnly;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        spec.captureStrategy = captureStrategy;
        return this;
    }

    public SelectionCreator spanCount(int spanCount) {
        // A value below one is raised to one in this stub, whereas Matisse throws
        // IllegalArgumentException.
        spec.spanCount = Math.max(1, spanCount);
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        // This stub does no range check, while Matisse throws IllegalArgumentException unless the
        // scale lies in (0, 1].
        spec.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator showPreview(boolean showPreview) {
        spec.showPreview = showPreview;
        return this;
    }

    public SelectionCreator autoHideToolbarOnSingleTap(boolean enable) {
        spec.autoHideToolbar = enable;
        return this;
    }

    public SelectionCreator actionEnabled(boolean enable) {
        spec.actionEnabled = enable;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        spec.imageEngine = imageEngine;
        return this;
    }

    /** Crops the picked image (single selection) before handing it back. */
    public SelectionCreator crop(boolean crop) {
        spec.crop = crop;
        return this;
    }

    public SelectionCreator cropFocusWidth(int width) {
        spec.cropFocusWidth = width;
        return this;
    }

    public SelectionCreator cropFocusHeight(int height) {
        spec.cropFocusHeight = height;
        return this;
    }

    public SelectionCreator cropWidth(int width) {
        spec.cropWidth = width;
        return this;
    }

    public SelectionCreator cropHeight(int height) {
        spec.cropHeight = height;
        return this;
    }

    public SelectionCreator cropFocusStyle(CropImageView.Style style) {
        spec.cropFocusStyle = style;
        return this;
    }

    public SelectionCreator cropLockAspectRatio(boolean lock) {
        spec.cropLockAspectRatio = lock;
        return this;
    }

    public SelectionCreator cropCacheDir(File dir) {
        spec.cropCacheDir = dir;
        return this;
    }

    /** Starts the picker; the result comes to onActivityResult with requestCode. */
    public void forResult(int requestCode, String accentColor) {
        spec.accentColor = accentColor;
        Activity activity = matisse.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MatisseActivity.class);
        Fragment fragment = matisse.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
