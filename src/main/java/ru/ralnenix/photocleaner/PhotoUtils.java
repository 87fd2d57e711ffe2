package ru.ralnenix.photocleaner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Grouping of the scanned photos and scaled-down decoding of their files.
 */
public class PhotoUtils {

    /**
     * The paths in runs of neighbours that isSimilar joins, as MainActivity.makeSimilarStacks
     * groups them, but with runs of one kept, so every photo has a stack to be looked up in.
     */
    public static ArrayList<ArrayList<String>> makeSimilarStacks(ArrayList<PhotoItem> photoItems) {
        ArrayList<ArrayList<String>> stacks = new ArrayList<>();
        ArrayList<String> currentStack = null;
        for (int i = 0; i < photoItems.size(); i++) {
            if (i == 0 || !photoItems.get(i - 1).isSimilar(photoItems.get(i))) {
                currentStack = new ArrayList<>();
                stacks.add(currentStack);
            }
            currentStack.add(photoItems.get(i).getPath());
        }
        return stacks;
    }

    /**
     * The scanned photos less those already ignored or trashed.
     */
    public static PhotoItem[] makePhotoItems(ArrayList<PhotoItem> photoItems) {
        ArrayList<PhotoItem> result = new ArrayList<>();
        for (PhotoItem item : photoItems) {
            if (!Statics.isIgnored(item.getPath()) && !Statics.isTrashed(item.getPath())) {
                result.add(item);
            }
        }
        return result.toArray(new PhotoItem[0]);
    }

    /**
     * One group per calendar month of the date taken, oldest month first, so the last group holds
     * the newest photos. width is not used: the month list decodes its own previews.
     */
    public static ArrayList<PhotoGroup> groupByMonth(PhotoItem[] photoItems, int width) {
        ArrayList<PhotoGroup> groups = new ArrayList<>();
        ArrayList<Integer> months = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        for (PhotoItem item : photoItems) {
            calendar.setTimeInMillis(item.getDate());
            int month = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
            int index = months.indexOf(month);
            if (index < 0) {
                // Keeps the months in ascending order.
                index = 0;
                while (index < months.size() && months.get(index) < month) index++;
                months.add(index, month);
                groups.add(index, new PhotoGroup());
            }
            groups.get(index).add(item);
        }
        return groups;
    }

    /**
     * The image decoded scaled down by a power of two to about width; null where it can't be
     * decoded.
     */
    public static Bitmap lessResolution(String path, int width) {
        return lessResolution(path, width, 0);
    }

    /**
     * The image decoded scaled down by a power of two to about width, and to about height where
     * height is positive, without decoding it whole; null where it can't be decoded.
     */
    public static Bitmap lessResolution(String path, int width, int height) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width
                && (height <= 0 || options.outHeight / (sampleSize * 2) >= height)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The centre part of the bitmap of width x height, within its bounds; null for no bitmap.
     */
    public static Bitmap crop(Bitmap bitmap, int width, int height) {
        if (bitmap == null) return null;
        width = Math.max(1, Math.min(width, bitmap.getWidth()));
        height = Math.max(1, Math.min(height, bitmap.getHeight()));
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                width, height);
    }
}
