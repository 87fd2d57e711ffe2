/*
 * Checks the grouping, saved-list parsing, hash comparison and bitmap helpers. Most cases use
 * PhotoItems built from a path and a local time with no file behind them; only the hash and bitmap
 * tests write real files into a temp folder.
 */
package ru.ralnenix.photocleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The file need not exist; these tests use only the path and the taken time.
     */
    static PhotoItem item(String name, String taken) {
        return new PhotoItem("/photos/" + name, Photos.at(taken));
    }

    @Test
    public void similarStacksJoinNeighboursWithin10sAndKeepRunsOfOne() {
        ArrayList<PhotoItem> items = new ArrayList<>(Arrays.asList(
                item("a", "2024-05-01T10:01:00"), item("b", "2024-05-01T10:00:28"),
                item("c", "2024-05-01T10:00:20"), item("d", "2024-05-01T10:00:09"),
                item("e", "2024-05-01T10:00:00")));
        assertEquals("[[/photos/a], [/photos/b, /photos/c], [/photos/d, /photos/e]]",
                PhotoUtils.makeSimilarStacks(items).toString());
        assertEquals(2, new MainActivity().makeSimilarStacks(items.toArray(new PhotoItem[0])).size());
    }

    @Test
    public void monthsAreOrderedSoTheNewestComesLast() {
        ArrayList<PhotoGroup> groups = PhotoUtils.groupByMonth(new PhotoItem[]{
                item("may", "2024-05-01T10:00:00"), item("march", "2024-03-31T23:00:00"),
                item("april", "2024-04-01T01:00:00"), item("march2", "2024-03-01T00:00:00")}, 100);
        assertEquals(3, groups.size());
        assertEquals(2, groups.get(0).size());
        assertEquals("/photos/april", groups.get(1).get(0).getPath());
        assertEquals("/photos/may", groups.get(2).get(0).getPath());
    }

    @Test
    public void savedListsDropEmptyAndUnclosedGroups() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput(Statics.trashFileName, Context.MODE_PRIVATE)) {
            out.write("/a\n/b\n///end///\n///end///\n/c\n///end///\n/d\n".getBytes());
        }
        Statics.readTrashList(context);
        assertEquals(2, Statics.trashList.size());
        assertEquals(2, Statics.trashList.get(0).size());
        assertEquals(true, Statics.isTrashed("/c"));
        assertEquals(false, Statics.isTrashed("/d"));
    }

    @Test
    public void hashesCachedByAnEarlierComparisonStillMatchACopy() throws Exception {
        byte[] bytes = new byte[800];
        new java.util.Random(1).nextBytes(bytes);
        File original = temp.newFile("original"), copy = temp.newFile("copy"), other = temp.newFile("other");
        java.nio.file.Files.write(original.toPath(), bytes);
        java.nio.file.Files.write(copy.toPath(), bytes);
        bytes[150]++;
        java.nio.file.Files.write(other.toPath(), bytes);
        PhotoItem originalItem = new PhotoItem(original, 0);
        assertEquals(false, Utils.compareByHashes(new PhotoItem(other, 0), originalItem));
        assertEquals(true, Utils.compareByHashes(new PhotoItem(copy, 0), originalItem));
    }

    @Test
    public void imagesAreScaledDownAndCroppedAtTheirCentre() throws Exception {
        File image = new Photos(temp.getRoot()).add("big.png", 0x123456, "2024-05-01T10:00:00");
        Bitmap scaled = PhotoUtils.lessResolution(image.getPath(), 10);
        assertEquals(10, scaled.getWidth());
        Bitmap cropped = PhotoUtils.crop(PhotoUtils.lessResolution(image.getPath(), 40), 20, 10);
        assertEquals(20, cropped.getWidth());
        assertEquals(10, cropped.getHeight());
        assertNull(PhotoUtils.crop(null, 10, 10));
    }
}
