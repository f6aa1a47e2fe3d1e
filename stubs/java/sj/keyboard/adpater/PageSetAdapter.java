/*
 * Stand-in for XhsEmoticonsKeyboard's PageSetAdapter (sj.keyboard.adpater, the library's own
 * spelling): pages of all emoticon sets, one after another, for the EmoticonsFuncView pager.
 */
package sj.keyboard.adpater;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import sj.keyboard.data.PageEntity;
import sj.keyboard.data.PageSetEntity;

/**
 * Pager positions run flat across the sets in list order: with sets of 3 and 2 pages, position 4
 * is the second page of the second set, getPageSetStartPosition gives 3 for that set, and a set
 * not in the list gives the total, 5.
 */
public class PageSetAdapter extends PagerAdapter {
    private final ArrayList<PageSetEntity> pageSetEntityList = new ArrayList<>();

    public ArrayList<PageSetEntity> getPageSetEntityList() {
        return pageSetEntityList;
    }

    public void add(PageSetEntity pageSetEntity) {
        add(pageSetEntityList.size(), pageSetEntity);
    }

    public void add(int index, PageSetEntity pageSetEntity) {
        if (pageSetEntity != null) {
            pageSetEntityList.add(index, pageSetEntity);
        }
    }

    /** The pager position of a set's first page. */
    public int getPageSetStartPosition(PageSetEntity pageSetEntity) {
        int count = 0;
        for (PageSetEntity e : pageSetEntityList) {
            if (e == pageSetEntity || e.getUuid().equals(pageSetEntity.getUuid())) {
                return count;
            }
            count += e.getPageCount();
        }
        return count;
    }

    public PageEntity getPageEntity(int position) {
        for (PageSetEntity e : pageSetEntityList) {
            if (position < e.getPageCount()) {
                return (PageEntity) e.getPageEntityList().get(position);
            }
            position -= e.getPageCount();
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (PageSetEntity e : pageSetEntityList) {
            count += e.getPageCount();
        }
        return count;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PageEntity page = getPageEntity(position);
        View view = page == null ? new View(container.getContext()) : page.instantiateItem(container, position, page);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
