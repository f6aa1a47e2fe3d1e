/*
 * Stand-in for Matisse's picker screen (com.zhihu.matisse.ui.MatisseActivity, crop-enabled fork):
 * lists the device's images by album (MediaStore), lets the user pick up to maxSelectable of them
 * (or take a photo), optionally crops a single pick (ImageCropActivity), and finishes with the
 * picked Uris and paths (Matisse.obtainResult / obtainPathResult). The app's OemHandler gives the
 * layout and toolbar; its FolderSelector shows the album list.
 */
package com.zhihu.matisse.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.BaseActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MatisseUi;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.ui.AlbumPreviewActivity;
import com.zhihu.matisse.internal.ui.BasePreviewActivity;
import com.zhihu.matisse.internal.ui.ImageCropActivity;
import com.zhihu.matisse.internal.ui.SelectedPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MatisseActivity extends BaseActivity {
    public static final String EXTRA_TOOLBAR_TITLE = "MatisseToolbarTitle";
    private static final int REQUEST_CODE_PREVIEW = 23;
    private static final int REQUEST_CODE_CAPTURE = 24;
    private static final int REQUEST_CODE_CROP = 25;

    /** Which album the folder list has selected. */
    public static class AlbumCollection {
        /**
         * This stub's AlbumCollection only remembers the selected album index; Matisse's
         * AlbumCollection also loads the albums through a LoaderManager, which this stub does in
         * loadAlbums instead.
         */
        private int currentSelection;

        public void setStateCurrentSelection(int position) {
            currentSelection = position;
        }

        public int getCurrentSelection() {
            return currentSelection;
        }
    }

    /** The items picked so far, in order. */
    public class SelectedItemCollection {
        /**
         * Both methods read spec.selectedItems directly, so this stub holds no selection of its
         * own and saves none in the instance state, unlike Matisse's SelectedItemCollection, which
         * owns its set and saves and restores it with the activity.
         */
        public List<Item> asList() {
            return spec.selectedItems;
        }

        public int count() {
            return spec.selectedItems.size();
        }
    }

    public MatisseUi.FolderSelector folderSelector;
    public final AlbumCollection albumCollection = new AlbumCollection();
    public SelectedItemCollection selectedCollection;

    private SelectionSpec spec;
    private RecyclerView grid;
    private final GridAdapter adapter = new GridAdapter();
    private final Map<String, List<Item>> itemsByBucket = new LinkedHashMap<>();
    private final List<Item> shown = new ArrayList<>();
    private File captureFile;
    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spec = SelectionSpec.getInstance();
        selectedCollection = new SelectedItemCollection();
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        if (spec.needOrientationRestriction()) {
            setRequestedOrientation(spec.orientation);
        }
        String title = getIntent().getStringExtra(EXTRA_TOOLBAR_TITLE);
        MatisseUi.toolbarTitle = title;
        int layout = MatisseUi.getLayoutId(this, 0);
        if (layout != 0) {
            setContentView(layout);
            int gridId = getResources().getIdentifier("recyclerview", "id", getPackageName());
            View found = gridId != 0 ? findViewById(gridId) : null;
            if (found instanceof RecyclerView) {
                grid = (RecyclerView) found;
            } else {
                grid = new RecyclerView(this);
                ((ViewGroup) findViewById(android.R.id.content)).addView(grid, 0,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            Button apply = new Button(this);
            apply.setText(android.R.string.ok);
            apply.setOnClickListener(v -> applySelection());
            root.addView(apply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            grid = new RecyclerView(this);
            root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(root);
        }
        grid.setLayoutManager(new GridLayoutManager(this, spec.spanCount));
        grid.setAdapter(adapter);
        if (MatisseUi.oemHandler != null) {
            folderSelector = MatisseUi.oemHandler.createFolderSelector();
        }
        if (folderSelector != null) {
            folderSelector.attach(this);
        }
        if (MatisseUi.oemHandler != null) {
            MatisseUi.oemHandler.onActivityCreated(this);
        }
        if (spec.captureOnly) {
            capture();
        }
        loadAlbums();
    }

    @Override
    protected void onDestroy() {
        if (folderSelector != null) {
            folderSelector.detach();
        }
        super.onDestroy();
    }

    private boolean acceptsMime(String mime, String path) {
        for (MimeType t : spec.mimeTypeSet) {
            if (t.checkType(mime, path)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the images from MediaStore and groups them by album (off the main thread). */
    private void loadAlbums() {
        final Handler main = new Handler(Looper.getMainLooper());
        MatisseUi.runInBackground(() -> {
            final Map<String, List<Item>> buckets = new LinkedHashMap<>();
            final Map<String, String> names = new LinkedHashMap<>();
            final List<Item> all = new ArrayList<>();
            // Only MediaStore.Images is queried, so videos never appear here even when the mime
            // set allows them; Matisse's loaders query MediaStore.Files and list both images and
            // videos.
            String[] projection = {MediaStore.MediaColumns._ID, MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
            try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.MediaColumns.SIZE + ">0", null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                while (c != null && c.moveToNext()) {
                    Item item = Item.valueOf(c);
                    if (!acceptsMime(item.mimeType, item.path)) {
                        continue;
                    }
                    String bucket = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                    names.put(bucket, c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                    List<Item> list = buckets.get(bucket);
                    if (list == null) {
                        list = new ArrayList<>();
                        buckets.put(bucket, list);
                    }
                    list.add(item);
                    all.add(item);
                }
            } catch (Exception e) {
                MatisseUi.reportError(e);
            }
            final MatrixCursor albums = new MatrixCursor(new String[]{Album.COLUMN_BUCKET_ID,
                    Album.COLUMN_BUCKET_DISPLAY_NAME, Album.COLUMN_URI, Album.COLUMN_COUNT});
            albums.addRow(new Object[]{Album.ALBUM_ID_ALL, "All", all.isEmpty() ? null : all.get(0).uri.toString(), all.size()});
            for (Map.Entry<String, List<Item>> e : buckets.entrySet()) {
                albums.addRow(new Object[]{e.getKey(), names.get(e.getKey()), e.getValue().get(0).uri.toString(), e.getValue().size()});
            }
            main.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                itemsByBucket.clear();
                itemsByBucket.put(Album.ALBUM_ID_ALL, all);
                itemsByBucket.putAll(buckets);
                if (folderSelector != null) {
                    folderSelector.cursor = albums;
                }
                albums.moveToPosition(albumCollection.getCurrentSelection());
                Album album = albums.getCount() > albumCollection.getCurrentSelection() ? Album.valueOf(albums) : null;
                if (album != null) {
                    onAlbumSelected(album);
                }
            });
        });
    }

    /** Shows the items of an album. */
    public void onAlbumSelected(Album album) {
        shown.clear();
        if (album.isAll() && spec.capture && !MatisseUi.captureDisabled) {
            shown.add(new Item(Item.ITEM_ID_CAPTURE, null, null, 0));
        }
        List<Item> items = itemsByBucket.get(album.getId());
        if (items != null) {
            shown.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    private void onItemClicked(int position) {
        Item item = shown.get(position);
        if (item.isCapture()) {
            capture();
            return;
        }
        if (spec.selectedItems.contains(item)) {
            spec.selectedItems.remove(item);
        } else {
            // At the limit a further pick is dropped silently when maxSelectable is above 1;
            // Matisse instead tells the user that no more items can be selected.
            if (spec.selectedItems.size() >= spec.maxSelectable) {
                if (spec.maxSelectable == 1) {
                    spec.selectedItems.clear();
                } else {
                    return;
                }
            }
            spec.selectedItems.add(item);
        }
        selectionChanged();
        adapter.notifyDataSetChanged();
        if (spec.crop && spec.maxSelectable == 1 && !spec.selectedItems.isEmpty()) {
            startCrop(spec.selectedItems.get(0).uri.toString());
        }
    }

    private void selectionChanged() {
        spec.actionFinished = spec.selectedItems.size() >= spec.maxSelectable;
        if (spec.selectionListener != null) {
            List<Uri> uris = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            for (Item i : spec.selectedItems) {
                uris.add(i.uri);
                paths.add(i.path);
            }
            spec.selectionListener.onSelected(uris, paths);
        }
    }

    /** Opens the preview of the selection (when there is one). */
    public void preview() {
        if (spec.selectedItems.isEmpty()) {
            return;
        }
        startActivityForResult(new Intent(this, SelectedPreviewActivity.class), REQUEST_CODE_PREVIEW);
    }

    /** Finishes with the selection (cropping a single pick first when asked to). */
    public void applySelection() {
        if (spec.selectedItems.isEmpty()) {
            return;
        }
        if (spec.crop && spec.maxSelectable == 1) {
            startCrop(spec.selectedItems.get(0).uri.toString());
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();
        for (Item i : spec.selectedItems) {
            uris.add(i.uri);
            paths.add(i.path);
        }
        finishWith(uris, paths);
    }

    private void finishWith(ArrayList<Uri> uris, ArrayList<String> paths) {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris);
        result.putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    private void startCrop(String source) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, source);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    /** Takes a photo with the camera app into a new file shared through the FileProvider. */
    public void capture() {
        if (spec.captureStrategy == null) {
            return;
        }
        try {
            File dir = spec.captureStrategy.isPublic
                    ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = getFilesDir();
            }
            dir.mkdirs();
            captureFile = new File(dir, "JPEG_" + System.currentTimeMillis() + ".jpg");
            captureUri = FileProvider.getUriForFile(this, spec.captureStrategy.authority, captureFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_CAPTURE);
        } catch (Exception e) {
            MatisseUi.reportError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAPTURE) {
            if (resultCode == RESULT_OK && captureFile != null && captureFile.length() > 0) {
                if (spec.crop) {
                    startCrop(captureFile.getAbsolutePath());
                } else {
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(captureUri);
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(captureFile.getAbsolutePath());
                    finishWith(uris, paths);
                }
            } else if (spec.captureOnly) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_CROP) {
            if (resultCode == RESULT_OK && data != null) {
                String path = data.getStringExtra("extra_result_crop_image");
                if (path != null) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(Uri.fromFile(new File(path)));
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(path);
                    finishWith(uris, paths);
                }
            } else if (spec.captureOnly) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_PREVIEW) {
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(BasePreviewActivity.EXTRA_RESULT_APPLY, false)) {
                applySelection();
            } else {
                adapter.notifyDataSetChanged();
                selectionChanged();
            }
        }
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            int size = parent.getWidth() > 0 ? parent.getWidth() / spec.spanCount : ViewGroup.LayoutParams.WRAP_CONTENT;
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView mark = new TextView(parent.getContext());
            mark.setTextColor(Color.WHITE);
            mark.setGravity(Gravity.CENTER);
            cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView image = (ImageView) cell.getChildAt(0);
            TextView mark = (TextView) cell.getChildAt(1);
            Item item = shown.get(position);
            // A tap toggles the selection and a long press opens the album preview, whereas in
            // Matisse a tap on the thumbnail opens the preview (when showPreview is set) and its
            // check box toggles the selection.
            cell.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
            cell.setOnLongClickListener(v -> {
                if (item.isCapture() || !spec.showPreview) {
                    return false;
                }
                ArrayList<Item> items = new ArrayList<>();
                for (Item i : shown) {
                    if (!i.isCapture()) {
                        items.add(i);
                    }
                }
                Intent intent = new Intent(MatisseActivity.this, AlbumPreviewActivity.class);
                intent.putParcelableArrayListExtra(AlbumPreviewActivity.EXTRA_ITEMS, items);
                intent.putExtra(AlbumPreviewActivity.EXTRA_POSITION, items.indexOf(item));
                startActivityForResult(intent, REQUEST_CODE_PREVIEW);
                return true;
            });
            if (item.isCapture()) {
                image.setImageDrawable(new ColorDrawable(Color.DKGRAY));
                mark.setText("+");
                return;
            }
            Drawable placeholder = new ColorDrawable(Color.LTGRAY);
            int size = (int) (Math.max(1, cell.getLayoutParams().height) * spec.thumbnailScale);
            if (spec.imageEngine != null) {
                if (item.isGif()) {
                    spec.imageEngine.loadGifThumbnail(cell.getContext(), size, placeholder, image, item.uri);
                } else {
                    spec.imageEngine.loadThumbnail(cell.getContext(), size, placeholder, image, item.uri);
                }
            } else {
                image.setImageURI(item.uri);
            }
            int index = spec.selectedItems.indexOf(item);
            mark.setText(index < 0 ? "" : spec.countable ? String.valueOf(index + 1) : "\u2713");
            mark.setBackgroundColor(index < 0 ? Color.TRANSPARENT : 0xFF1E8AE8);
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}
