/*
 * Holds one row of the similar-photos list, either a photo group or a plain text row, together
 * with that row's pager position, adapter, load flags and bitmap caches; Lombok @Data generates
 * the accessors.
 */
package ru.ralnenix.photocleaner;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import lombok.Data;
import ru.ralnenix.photocleaner.pages.SimilarPagerAdapter;

@Data
public class SimilarListItem {
    private String text;
    private String subtext;
    private Bitmap background;
    private PhotoGroup group;

    private int currentItem = 0;
    private int scrollPosition = 0;
    private SimilarPagerAdapter adapter = null;
    private boolean needLoad = true;
    private boolean bound = true;
    private ViewPager viewPager;
    private ArrayList<Bitmap> bitmaps;
    private ArrayList<Bitmap> pictures;
    boolean needThumbnails = true;

    private SimilarListItem() {}

    public SimilarListItem(Context context, PhotoGroup group) {
        // The loop pre-fills both lists with one null per photo so callers can set(i) a bitmap at
        // any index before it is loaded; a group of 3 gives two lists of 3 nulls.
        bitmaps = new ArrayList<>(group.size());
        pictures = new ArrayList<>(group.size());
        this.group = group;
        for (PhotoItem item : group.getItems()) {
            bitmaps.add(null);
            pictures.add(null);
        }
    }

    /**
     * A text row leaves group, bitmaps and pictures null, so code reading them must check for
     * that.
     */
    public SimilarListItem(String text, String subtext, Bitmap background) {
        this.text = text;
        this.subtext = subtext;
        this.background = background;
    }
}
