/*
 * Stand-in for Matisse's BasePreviewActivity (com.zhihu.matisse.internal.ui, crop-enabled fork):
 * pages through images full screen; a tap shows or hides the bars (through the app's OemHandler).
 * oemData is free for the app's handler to keep its own per-screen object.
 */
package com.zhihu.matisse.internal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zhihu.matisse.BaseActivity;
import com.zhihu.matisse.MatisseUi;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePreviewActivity extends BaseActivity {
    public static final String EXTRA_RESULT_APPLY = "extra_result_apply";

    /** Kept for the app's OemHandler. */
    public Object oemData;

    protected SelectionSpec spec;
    protected final List<Item> items = new ArrayList<>();
    protected ViewPager pager;
    private boolean barsVisible = true;

    protected abstract List<Item> loadItems();

    protected int startPosition() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spec = SelectionSpec.getInstance();
        if (spec.themeId != 0) {
            setTheme(spec.themeId);
        }
        super.onCreate(savedInstanceState);
        if (spec.needOrientationRestriction()) {
            setRequestedOrientation(spec.orientation);
        }
        int layout = MatisseUi.getLayoutId(this, 0);
        if (layout != 0) {
            setContentView(layout);
        }
        int pagerId = getResources().getIdentifier("pager", "id", getPackageName());
        View found = pagerId != 0 ? findViewById(pagerId) : null;
        if (found instanceof ViewPager) {
            pager = (ViewPager) found;
        } else {
            pager = new ViewPager(this);
            pager.setId(View.generateViewId());
            if (layout == 0) {
                setContentView(pager);
            } else {
                ((ViewGroup) findViewById(android.R.id.content)).addView(pager, 0,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        items.addAll(loadItems());
        pager.setAdapter(new PreviewAdapter());
        pager.setCurrentItem(Math.min(startPosition(), Math.max(0, items.size() - 1)));
        if (MatisseUi.oemHandler != null) {
            MatisseUi.oemHandler.onActivityCreated(this);
        }
    }

    private void toggleBars() {
        if (!spec.autoHideToolbar) {
            return;
        }
        barsVisible = !barsVisible;
        if (MatisseUi.oemHandler != null) {
            MatisseUi.oemHandler.onBarsVisibilityChanged(this, barsVisible);
        }
    }

    /**
     * Hands the preview's outcome back to the picker (apply = use the selection now).
     *
     * @return true when the screen may finish
     */
    public boolean sendBackResult(boolean apply) {
        Intent intent = new Intent();
        // Only the apply flag goes back in this stub, whereas Matisse's preview also bundles the
        // selected items and the original-image flag into the result.
        intent.putExtra(EXTRA_RESULT_APPLY, apply);
        setResult(RESULT_OK, intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        sendBackResult(false);
        super.onBackPressed();
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setOnClickListener(v -> toggleBars());
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Item item = items.get(position);
            if (spec.imageEngine != null) {
                int w = getResources().getDisplayMetrics().widthPixels;
                int h = getResources().getDisplayMetrics().heightPixels;
                // Every item is shown as a still or GIF image here, while Matisse's preview also
                // gives videos a play button.
                if (item.isGif()) {
                    spec.imageEngine.loadGifImage(container.getContext(), w, h, view, item.getContentUri());
                } else {
                    spec.imageEngine.loadImage(container.getContext(), w, h, view, item.getContentUri());
                }
            } else {
                view.setImageURI(item.getContentUri());
            }
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
