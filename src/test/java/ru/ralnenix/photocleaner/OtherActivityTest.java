package ru.ralnenix.photocleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Photos photos;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // sample() writes seven PNGs into this test's temp folder and registers the media provider
        // over it; start() returns only after the scan has ended and the cards are visible.
        photos = new Photos(temp.getRoot()).sample();
        main = Photos.start();
    }

    @After
    public void tearDown() throws Exception {
        // The paid flag is a static field, so without this reset a paid answer set in one test
        // would still hold in the next.
        Purchases.answerPaid(false);
    }

    /**
     * Runs the looper until the pager has a first page with a height, so that later drags act on a
     * measured page.
     */
    static <T extends Activity> T view(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        Photos.settle(() -> pager.getChildCount() > 0 && pager.getChildAt(0).getHeight() > 0);
        return activity;
    }

    /**
     * Returns the class name of the next activity started from this one, or null when none was.
     * Each call takes that intent off the shadow's queue, so a second call sees the one after it.
     */
    static String nextStarted(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The sample has six photos from May 2024 and one, old.png, from March, so there are two rows
     * with the newest month on top, and clicking March makes old.png the current group.
     */
    @Test
    public void monthListOpensTheMonthsPhotos() {
        main.findViewById(R.id.other).performClick();
        assertEquals(OtherActivity.class.getName(), nextStarted(main));
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        RecyclerView list = other.findViewById(R.id.other_list);
        Photos.settle(() -> list.getChildCount() == 2);
        assertEquals("May", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("2024, 6 photos", ((TextView) list.getChildAt(0).findViewById(R.id.subtext)).getText().toString());
        assertEquals("March", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(OtherPhotoViewActivity.class.getName(), nextStarted(other));
        assertEquals("old.png", Statics.currentGroup.get(0).getFile().getName());
    }

    @Test
    public void swipesTrashAndKeepPhotos() {
        // The last group is May, whose newest photo, Screenshot_1.png taken on the 20th, is shown
        // first.
        Statics.currentGroup = Statics.groups.get(Statics.groups.size() - 1);
        OtherPhotoViewActivity viewer = view(OtherPhotoViewActivity.class);
        // The first opening of this viewer starts the onboarding screen; the last line checks that
        // a second opening starts nothing.
        assertEquals(OtherOnboardActivity.class.getName(), nextStarted(viewer));
        assertEquals("Screenshot_1.png", Statics.currentGroup.get(0).getFile().getName());

        // A 20-pixel drag changes nothing: the group keeps all six photos.
        Photos.drag(viewer, 20);
        assertEquals(6, Statics.currentGroup.size());

        // Dragging up by half the window keeps the shown photo: it leaves the group and goes on
        // the ignore list.
        Photos.drag(viewer, -viewer.getWindow().getDecorView().getHeight() / 2f);
        assertEquals(5, Statics.currentGroup.size());
        assertTrue(Statics.isIgnored(photos.file("Screenshot_1.png").getPath()));

        // Dragging down trashes the next photo shown, similar3.png (12:00:08, the newest left),
        // and the trash counter goes to 1.
        Photos.drag(viewer, viewer.getWindow().getDecorView().getHeight() / 2f);
        assertEquals(4, Statics.currentGroup.size());
        assertTrue(Statics.isTrashed(photos.file("similar3.png").getPath()));
        assertEquals("1 photos", ((TextView) viewer.findViewById(R.id.trash_text)).getText().toString());

        Photos.drag(viewer, -viewer.getWindow().getDecorView().getHeight() / 2f);
        assertTrue(Statics.isIgnored(photos.file("similar2.png").getPath()));

        assertNull(nextStarted(view(OtherPhotoViewActivity.class)));
    }

    /**
     * A second screenshot five seconds after the first is shown first, so the up drag keeps it,
     * the down drag trashes Screenshot_1.png, and no screenshots remain.
     */
    @Test
    public void screenshotsSwipeUpToKeepAndDownToTrash() throws Exception {
        photos.add("Screenshot_2.png", 0x99AABB, "2024-05-20T09:00:05");
        // Rescans so the new file is counted; waitForScan blocks until the cards show again.
        main.doRadar();
        Photos.waitForScan(main);
        main.findViewById(R.id.screenshots).performClick();
        assertEquals(ScreenshotsPhotoViewActivity.class.getName(), nextStarted(main));
        ScreenshotsPhotoViewActivity viewer = view(ScreenshotsPhotoViewActivity.class);
        Photos.drag(viewer, -viewer.getWindow().getDecorView().getHeight() / 2f);
        assertTrue(Statics.isIgnored(photos.file("Screenshot_2.png").getPath()));
        Photos.drag(viewer, viewer.getWindow().getDecorView().getHeight() / 2f);
        assertTrue(Statics.isTrashed(photos.file("Screenshot_1.png").getPath()));
        assertEquals(0, Statics.screenshots.size());
    }

    /**
     * Trash and ignore viewers read the same currentGroup set here; the test passes if each pager
     * still lays out a page after recreation.
     */
    @Test
    public void viewersSurviveRecreation() {
        Statics.currentGroup = Statics.groups.get(Statics.groups.size() - 1);
        for (Class<? extends Activity> screen : java.util.Arrays.asList(
                OtherPhotoViewActivity.class, TrashPhotoViewActivity.class, IgnorePhotoViewActivity.class)) {
            ViewPager pager = Robolectric.buildActivity(screen).setup().recreate().get().findViewById(R.id.pager);
            Photos.settle(() -> pager.getChildCount() > 0 && pager.getChildAt(0).getHeight() > 0);
        }
    }

    @Test
    public void emptyTrashNeedsAPurchase() throws Exception {
        Statics.currentGroup = Statics.groups.get(Statics.groups.size() - 1);
        OtherPhotoViewActivity viewer = view(OtherPhotoViewActivity.class);
        // Takes the onboarding intent off the queue so the later check sees PurchaseActivity.
        nextStarted(viewer);
        Photos.drag(viewer, viewer.getWindow().getDecorView().getHeight() / 2f);
        // Trashing only lists the file; it stays on disk until the trash is emptied.
        assertTrue(photos.file("Screenshot_1.png").exists());

        viewer.findViewById(R.id.empty_trash).performClick();
        assertEquals(PurchaseActivity.class.getName(), nextStarted(viewer));
        assertNull(ShadowDialog.getLatestDialog());

        Purchases.answerPaid(true);
        Purchases.buy();
        viewer.findViewById(R.id.empty_trash).performClick();
        // Lets the confirmation dialog appear before the latest dialog is fetched.
        Photos.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Photos.idle();
        assertFalse(photos.file("Screenshot_1.png").exists());
        assertTrue(Statics.trashList.isEmpty());
    }
}
