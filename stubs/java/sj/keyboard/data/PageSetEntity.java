/*
 * Stand-in for XhsEmoticonsKeyboard's PageSetEntity (sj.keyboard.data): one emoticon set — its
 * pages, its icon and whether the page indicator is shown for it.
 */
package sj.keyboard.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PageSetEntity<T extends PageEntity> {
    protected final String uuid = UUID.randomUUID().toString();
    protected final List<T> pageEntityList = new ArrayList<>();
    protected String iconUri;
    protected boolean showIndicator = true;

    public PageSetEntity() {
    }

    public PageSetEntity(List<T> pages, String iconUri, boolean showIndicator) {
        if (pages != null) {
            pageEntityList.addAll(pages);
        }
        this.iconUri = iconUri;
        this.showIndicator = showIndicator;
    }

    public String getUuid() {
        return uuid;
    }

    public int getPageCount() {
        return pageEntityList.size();
    }

    public List<T> getPageEntityList() {
        return pageEntityList;
    }

    public String getIconUri() {
        return iconUri;
    }

    public boolean isShowIndicator() {
        return showIndicator;
    }
}
