/*
 * Keeps an ordered list of photos with a preview bitmap and flags, with Lombok's @Data generating
 * accessors. The methods below pass straight through to the list: remove(int) drops by position,
 * and remove(PhotoItem) drops by equality and reports whether anything was removed.
 */
package ru.ralnenix.photocleaner;

import android.graphics.Bitmap;

import java.util.ArrayList;

import lombok.Data;

@Data
public class PhotoGroup {
    private ArrayList<PhotoItem> items = new ArrayList<>();
    private Bitmap preview;
    private boolean needPreview = true;
    private boolean ignored = false;
    private boolean trashed = false;
    private long hashes[];
    public void add(PhotoItem item) {
        items.add(item);
    }
    public void add(int idx, PhotoItem item) {
        items.add(idx, item);
    }
    public PhotoItem get(int idx) {
        return items.get(idx);
    }
    public int size() {
        return items.size();
    }
    public boolean hasPreview() {
        return preview != null;
    }
    public PhotoItem remove(int idx) {
        return items.remove(idx);
    }
    public boolean remove(PhotoItem photoItem){
        return items.remove(photoItem);
    }
}
