/*
 * Holds app-wide state as static fields that the activities share: photo groups, the ignore and
 * trash lists, screen sizes, column counts and the group currently open for viewing. The ignore
 * and trash lists are saved in the app's private files as plain text. Each file holds one path per
 * line, and each group is closed by a marker line. The update and append methods rewrite the whole
 * file from memory, and the read methods rebuild the in-memory list from that file. Run
 * calculateSizes before any code reads width, height or the column counts.
 */
package ru.ralnenix.photocleaner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class Statics {
    public static ArrayList<PhotoGroup> groups = new ArrayList<>();
    public static ArrayList<PhotoGroup> ignoreList = new ArrayList<>();
    public static ArrayList<PhotoGroup> trashList = new ArrayList<>();

    public static ArrayList<ArrayList<String>> similarPaths = new ArrayList<>();

    // Columns count
    public static int radarCols = 2;
    public static int otherCols = 1;
    public static LinearLayout thumbnails;
    public static int height;
    public static int width;
    public static PhotoGroup screenshots;

    public static ArrayList<PhotoGroup> currentStacks;
    /**
     * The trash grid sets this before it opens the photo view, which then reads and edits the same
     * group in place. It stays null until first assigned.
     */
    public static PhotoGroup currentGroup;
    public static ArrayList<PhotoGroup> realSimilarStacks;
    public static ArrayList<PhotoGroup> duplicateStacks;

    public static String ignoreFileName = "ignoreList";
    public static String trashFileName = "trashList";
    /**
     * Written after each group's paths. A stored path equal to this text would be read back as a
     * group boundary.
     */
    static String stackEnd = "///end///";

    public static int density;

    /**
     * Scales by the vertical dpi over the 160 dpi baseline and rounds. For example, 32 dp at a
     * ydpi of 320 gives 32 × 2 = 64 px.
     */
    public static int dpToPx(Context context, int dp){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float fpixels = metrics.ydpi / DisplayMetrics.DENSITY_DEFAULT;
        float fpx = dp * fpixels;
        return Math.round(fpx);
    }

    public static void calculateSizes(Activity activity){
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        // Integer division, so a 1080 px width at 420 dpi gives 2 columns, and otherCols gives
        // 1080 / 630 = 1.71, truncated to 1. Either count is 0 when the width is below one
        // divisor.
        radarCols = width / metrics.densityDpi;
        otherCols = (int) (width / (metrics.densityDpi * 1.5));
    }

    static {
        // Runs after the field initializers, so screenshots and the stack lists are non-null once
        // the class loads. currentStacks and currentGroup stay null.
        screenshots = new PhotoGroup();
        ignoreList = new ArrayList<>();
        realSimilarStacks = new ArrayList<>();
        duplicateStacks = new ArrayList<>();
    }

    public static void updateIgnoreList(Context context) throws IOException {
        // MODE_PRIVATE truncates the file, so the whole list is written every time. An empty
        // ignoreList leaves an empty file.
        FileOutputStream outputStream = context.openFileOutput(ignoreFileName, Context.MODE_PRIVATE);
        for (PhotoGroup group: ignoreList){
            for (PhotoItem item: group.getItems()){
                // Paths are encoded with the platform default charset, which matches the
                // default-charset reader used when the list is read back.
                outputStream.write(item.getFile().getPath().getBytes());
                outputStream.write('\n');
            }
            outputStream.write(stackEnd.getBytes());
            outputStream.write('\n');
        }
        outputStream.flush();
        outputStream.close();
    }

    public static void appendIgnoreList(Context context, ArrayList<PhotoItem> list) throws IOException {
        FileOutputStream outputStream = context.openFileOutput(ignoreFileName, Context.MODE_PRIVATE);
        // New items are merged into the first group, so ignoreList must already hold at least one
        // group or get(0) throws IndexOutOfBoundsException. The file is then rewritten in full.
        PhotoGroup group = ignoreList.get(0);
        for (PhotoItem item: list){
            group.add(item);
        }
        for (PhotoGroup ignoreGroup: ignoreList){
            for (PhotoItem item: ignoreGroup.getItems()){
                outputStream.write(item.getFile().getPath().getBytes());
                outputStream.write('\n');
            }
            outputStream.write(stackEnd.getBytes());
            outputStream.write('\n');
        }
        outputStream.flush();
        outputStream.close();
    }

    public static void readIgnoreList(Context context) {
        // Cleared first, so a missing or unreadable file leaves the list empty instead of keeping
        // stale entries.
        ignoreList.clear();
        FileInputStream inputStream;
        try {
            inputStream = context.openFileInput(ignoreFileName);
            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            PhotoGroup currentGroup = new PhotoGroup();
            while ((line = bufferedReader.readLine()) != null) {
                if (line.equals(stackEnd)){
                    // Only a marker line commits a group, and empty groups are skipped. Path lines
                    // after the last marker are therefore dropped. For example, the lines a, b,
                    // marker, marker, c yield one group [a, b].
                    if (currentGroup.size() > 0) {
                        ignoreList.add(currentGroup);
                        currentGroup = new PhotoGroup();
                    }
                }
                else{
                    currentGroup.add(new PhotoItem(new File(line), -1));
                }
            }
            bufferedReader.close();
        } catch(IOException e) {
            // no saved list: keep it empty
        }
    }

    /**
     * Scans every item of every group and compares exact path strings, so the cost grows with the
     * total number of stored items.
     */
    public static boolean isIgnored(String path){
        for (PhotoGroup group: ignoreList){
            for (PhotoItem item: group.getItems()){
                if (path.equals(item.getFile().getPath()))
                    return true;
            }
        }
        return false;
    }

    public static void updateTrashList(Context context) throws IOException {
        // Uses the same line format and truncating rewrite as the ignore file, but applied to
        // trashList.
        FileOutputStream outputStream = context.openFileOutput(trashFileName, Context.MODE_PRIVATE);
        for (PhotoGroup group: trashList){
            for (PhotoItem item: group.getItems()){
                outputStream.write(item.getFile().getPath().getBytes());
                outputStream.write('\n');
            }
            outputStream.write(stackEnd.getBytes());
            outputStream.write('\n');
        }
        outputStream.flush();
        outputStream.close();
    }

    public static void appendTrashList(Context context, ArrayList<PhotoItem> list) throws IOException {
        FileOutputStream outputStream = context.openFileOutput(trashFileName, Context.MODE_PRIVATE);
        // trashList must already hold at least one group, or get(0) throws. New items join that
        // first group.
        PhotoGroup group = trashList.get(0);
        for (PhotoItem item: list){
            group.add(item);
        }
        for (PhotoGroup trashGroup: trashList){
            for (PhotoItem item: trashGroup.getItems()){
                outputStream.write(item.getFile().getPath().getBytes());
                outputStream.write('\n');
            }
            outputStream.write(stackEnd.getBytes());
            outputStream.write('\n');
        }
        outputStream.flush();
        outputStream.close();
    }

    public static void readTrashList(Context context) {
        // Parses the trash file with the same marker rules as the ignore reader. A missing file
        // leaves trashList empty.
        trashList.clear();
        FileInputStream inputStream;
        try {
            inputStream = context.openFileInput(trashFileName);
            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            PhotoGroup currentGroup = new PhotoGroup();
            while ((line = bufferedReader.readLine()) != null) {
                if (line.equals(stackEnd)){
                    if (currentGroup.size() > 0) {
                        trashList.add(currentGroup);
                        currentGroup = new PhotoGroup();
                    }
                }
                else{
                    currentGroup.add(new PhotoItem(new File(line), -1));
                }
            }
            bufferedReader.close();
        } catch(IOException e) {
            // no saved list: keep it empty
        }
    }

    /**
     * Linear exact-path scan across all trash groups.
     */
    public static boolean isTrashed(String path){
        for (PhotoGroup group: Statics.trashList){
            for (PhotoItem item: group.getItems()){
                if (path.equals(item.getFile().getPath()))
                    return  true;
            }
        }
        return false;
    }
}
