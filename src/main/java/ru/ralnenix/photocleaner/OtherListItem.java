/*
 * Holds what one card of the list shows, with Lombok's @Data generating accessors. The group
 * constructor titles the card with the month of the group's first photo and fills the subtitle
 * from a format string with that year and the group size. needPreview starts true so the adapter
 * renders a background later.
 */
package ru.ralnenix.photocleaner;

import android.content.Context;
import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.Data;

@Data
public class OtherListItem {
    private String text;
    private String subtext;
    private Bitmap background;
    private PhotoGroup group;
    private boolean needPreview = true;
    private OtherListItem() {
    }
    public OtherListItem(String text, String subtext, Bitmap background) {
        this.text = text;
        this.subtext = subtext;
        this.background = background;
    }
    public OtherListItem(Context context, PhotoGroup group){
        PhotoItem item = group.get(0);

        Date date = new Date(item.getDate());
        this.group = group;
        String mon = new SimpleDateFormat("LLLL", Locale.getDefault()).format(date);
        // Upper-cases the first letter and lowers the rest, so "MARCH" or "march" becomes "March";
        // the month name must not be empty.
        this.text = mon.substring(0,1).toUpperCase() + mon.substring(1).toLowerCase();
        this.subtext = String.format(context.getString(R.string.other_subtext),
                new SimpleDateFormat("yyyy", Locale.getDefault()).format(date), group.size());
        this.background = group.getPreview();

    }
}
