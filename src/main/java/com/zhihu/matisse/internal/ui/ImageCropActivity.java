/*
 * Shows a picked image in a crop view and returns the cropped file to the caller. onCreate reads
 * SelectionSpec, applies its theme and orientation, and takes the image path from the intent.
 * setupCropView then sizes the focus frame and, in a Runnable given to MatisseUi.oemHandler, decodes the image in
 * two passes: dimensions first, then a downsampled bitmap. The bitmap goes to the view through
 * runOnUiThread. cropImage asks the view to save, and the K or g callback then finishes with the
 * file path or shows an error.
 */
package com.zhihu.matisse.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import com.zhihu.matisse.BaseActivity;
import com.zhihu.matisse.R;
import com.zhihu.matisse.MatisseUi;
import com.zhihu.matisse.internal.ui.widget.CropImageView;
import com.zhihu.matisse.internal.utils.ExifInterfaceCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import com.zhihu.matisse.internal.entity.SelectionSpec;

import com.jalvifen.zenvafen3.utils.DisplayUtils;

public class ImageCropActivity extends BaseActivity implements CropImageView.OnBitmapSaveCompleteListener {
    private CropImageView cropImageView;
    private String sourcePath;
    private Bitmap croppedBitmap;
    private SelectionSpec cropOptions;
    private int cropWidth, cropHeight;
    private boolean lockAspectRatio;
    private final Object bitmapLock = new Object();

    /**
     * Divides the longer side by its matching limit. Example: a 4000x3000 image with limits of
     * 1080x2340 fits the height but not the width, and 4000/1080 gives 3. An image within both
     * limits gives 1.
     */
    private int calculateSampleSize(BitmapFactory.Options bopts, int requiredWidth, int requiredHeight) {
        int optionsWidth = bopts.outWidth;
        int optionsHeight = bopts.outHeight;

        if (optionsHeight > requiredHeight || optionsWidth > requiredWidth) {
            return optionsWidth > optionsHeight ? (optionsWidth / requiredWidth) : (optionsHeight / requiredHeight);
        } else {
            return 1;
        }
    }

    /**
     * Returns the configured crop cache directory if it exists, otherwise
     * the default directory under the app's cache dir.
     *
     * @param context the context used to access the file system.
     */
    private File getCropTempDirectory(Context context) {
        // The configured directory is used only if it already exists as a directory; otherwise the
        // path under getCacheDir is returned without being created here.
        File cropDirectory = cropOptions.cropCacheDir;
        if (cropDirectory == null || !cropDirectory.exists()
                || !cropDirectory.isDirectory()) {
            String resultDirectoryPath = context.getCacheDir().toString() + "/Matisse/cropTemp/";
            return new File(resultDirectoryPath);
        }
        return cropDirectory;
    }

    private void setupCropView() {
        cropWidth = cropOptions.cropWidth;
        cropHeight = cropOptions.cropHeight;
        lockAspectRatio = cropOptions.cropLockAspectRatio;
        int focusWidth = DisplayUtils.getScreenWidth(this) - DisplayUtils.dpToPx(this, 50.0F);
        int billSelectHeight;
        // The focus width defaults to the screen width minus 50dp, and a configured width is
        // accepted only from 1 up to below that. Example: 930 px with a 4:3 crop gives 930*3/4 =
        // 697 px of height, because the product is taken before the integer division.
        if (cropOptions.cropFocusWidth < 1 || cropOptions.cropFocusWidth >= focusWidth) {
            billSelectHeight = focusWidth * cropHeight / cropWidth;
        } else {
            focusWidth = cropOptions.cropFocusWidth;
            billSelectHeight = focusWidth * cropHeight / cropWidth;
        }
        cropImageView.setFocusStyle(cropOptions.cropFocusStyle);
        cropImageView.setFocusWidth(focusWidth);
        cropImageView.setFocusHeight(billSelectHeight);
        cropImageView.setOnBitmapSaveCompleteListener(ImageCropActivity.this);
        MatisseUi.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Activity activity = ImageCropActivity.this;
                BitmapFactory.Options options;
                ParcelFileDescriptor parcelFD = null;
                FileDescriptor imageSource = null;
                final Uri srcUri = Uri.parse(sourcePath);
                boolean isUseContent = "content".equals(srcUri.getScheme());
                options = new BitmapFactory.Options();
                // This first pass fills only outWidth and outHeight; no pixels are decoded.
                options.inJustDecodeBounds = true;

                try {
                    if (isUseContent) {
                        // For content URIs the descriptor stays open after this pass, so the
                        // second decode can reuse it; it is closed after that decode or on an
                        // early exit.
                        parcelFD = activity.getContentResolver().openFileDescriptor(srcUri, "r");
                        imageSource = parcelFD.getFileDescriptor();
                        BitmapFactory.decodeFileDescriptor(imageSource, null, options);
                    } else BitmapFactory.decodeFile(srcUri.getPath(), options);
                } catch (Exception e) {
                    if (MatisseUi.oemHandler != null) {
                        MatisseUi.oemHandler.reportError(new RuntimeException("imagePath = " + sourcePath, e));
                    }
                    e.printStackTrace();
                }

                // Leaves before the full decode if the activity is closing, closing the descriptor
                // first.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    if (parcelFD != null) {
                        try {
                            parcelFD.close();
                        } catch (IOException ignored) {
                        }
                    }
                    return;
                }

                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The screen's pixel size is the limit, so the decoded bitmap is roughly no larger
                // than the display.
                options.inSampleSize = calculateSampleSize(options, dm.widthPixels, dm.heightPixels);
                options.inJustDecodeBounds = false;

                if (isUseContent) {
                    if (imageSource != null) {
                        croppedBitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, options);
                    } else {
                        // imageSource is null here when opening or reading the descriptor failed
                        // in the first pass; the failure is reported and no bitmap is decoded.
                        if (MatisseUi.oemHandler != null) {
                            MatisseUi.oemHandler.reportError(new RuntimeException("imagePath = " + sourcePath));
                        }
                    }
                } else croppedBitmap = BitmapFactory.decodeFile(srcUri.getPath(), options);

                if (parcelFD != null) {
                    try {
                        parcelFD.close();
                    } catch (IOException ignored) {
                    }
                }
                // Each later step checks again whether the activity is closing, because the decode
                // can take long enough for the user to leave.
                final Bitmap bitmap;
                synchronized (bitmapLock) {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (croppedBitmap == null) {
                        return;
                    }
                    // The decoded bitmap and the ExifInterfaceCompat result for the URI go through
                    // cropImageView.rotate, and only its non-null result is shown.
                    bitmap = cropImageView.rotate(croppedBitmap, ExifInterfaceCompat.getExifDegrees(activity, srcUri));
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // setImageBitmap runs through runOnUiThread, not directly in this Runnable.
                if (bitmap != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cropImageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    public void onBitmapSaveSuccess(File file) {
        Intent intent = new Intent();
        intent.putExtra("extra_result_crop_image", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void cropImage() {
        // The output size and aspect lock come from the values setupCropView copied out of
        // SelectionSpec.
        cropImageView.saveBitmapToFile(getCropTempDirectory(this), cropWidth, cropHeight, lockAspectRatio);
    }

    @Override
    public void onBitmapSaveError(File file) {
        MatisseUi.showDialog(this, "", getString(R.string.error_crop));
    }

    @Override
    public void onBackPressed() {
        // Going back reports RESULT_CANCELED with no path.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        cropOptions = SelectionSpec.getInstance();
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(cropOptions.themeId);
        super.onCreate(savedInstanceState);
        if (cropOptions.needOrientationRestriction()) {
            setRequestedOrientation(cropOptions.orientation);
        }
        sourcePath = getIntent().getStringExtra("extra_result_selection_path");
        setContentView(MatisseUi.getLayoutId(this, R.layout.activity_oem_crop));
        cropImageView = findViewById(R.id.cv_crop_image);
        if (MatisseUi.oemHandler != null) MatisseUi.oemHandler.onActivityCreated(this);
        setupCropView();
    }

    @Override
    protected void onDestroy() {
        cropImageView.setOnBitmapSaveCompleteListener(null);
        // The decoded source bitmap is recycled here; the listener is cleared first so no save
        // result reaches a destroyed activity.
        synchronized (bitmapLock) {
            if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
                croppedBitmap = null;
            }
        }
        super.onDestroy();
    }
}
