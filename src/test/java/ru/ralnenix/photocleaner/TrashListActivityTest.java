package ru.ralnenix.photocleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrashListActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Photos photos;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        photos = new Photos(temp.getRoot()).sample();
        main = Photos.start();
        // Moves the similar stack's two checked photos to the trash and keeps the rest.
        main.onSimilarClick(null);
        ActivityController<SimilarActivity> similar = SimilarActivityTest.open(SimilarActivity.class);
        SimilarActivityTest.card(similar.get()).findViewById(R.id.move_to_trash).performClick();
        // Ends the similar screen before any test opens a trash or ignore screen.
        similar.destroy();
    }

    @After
    public void tearDown() throws Exception {
        Purchases.answerPaid(false);
    }

    /**
     * Waits until the grid has a bound child for each adapter item.
     */
    static RecyclerView grid(TrashListActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.ignore_list);
        Photos.settle(() -> grid.getChildCount() == grid.getAdapter().getItemCount());
        return grid;
    }

    /**
     * Expects one group cell with a count of 2, opens it, and returns its viewer with a measured
     * page.
     */
    TrashPhotoViewActivity openGroup() {
        TrashListActivity list = Robolectric.buildActivity(TrashListActivity.class).setup().get();
        RecyclerView grid = grid(list);
        assertEquals(1, grid.getChildCount());
        assertEquals("2", ((TextView) grid.getChildAt(0).findViewById(R.id.count)).getText().toString());
        grid.getChildAt(0).performClick();
        assertEquals(TrashPhotoViewActivity.class.getName(), OtherActivityTest.nextStarted(list));
        return OtherActivityTest.view(TrashPhotoViewActivity.class);
    }

    @Test
    public void swipeUpRestoresAndSwipeDownDeletesOnlyAfterAPurchase() throws Exception {
        TrashPhotoViewActivity viewer = openGroup();
        File first = Statics.currentGroup.get(0).getFile();
        Photos.drag(viewer, -viewer.getWindow().getDecorView().getHeight() / 2f);
        assertFalse(Statics.isTrashed(first.getPath()));
        assertTrue(first.exists());

        File second = Statics.currentGroup.get(0).getFile();
        Photos.drag(viewer, viewer.getWindow().getDecorView().getHeight() / 2f);
        assertEquals(PurchaseActivity.class.getName(), OtherActivityTest.nextStarted(viewer));
        assertTrue(second.exists());
        assertTrue(Statics.isTrashed(second.getPath()));

        Purchases.answerPaid(true);
        Purchases.buy();
        Photos.drag(viewer, viewer.getWindow().getDecorView().getHeight() / 2f);
        assertFalse(second.exists());
        assertTrue(viewer.isFinishing());
        assertTrue(Statics.trashList.isEmpty());
    }

    @Test
    public void emptyTrashDeletesEveryTrashedFileAfterAPurchase() throws Exception {
        ActivityController<TrashListActivity> controller = Robolectric.buildActivity(TrashListActivity.class).setup();
        TrashListActivity list = controller.get();
        list.findViewById(R.id.clearTrashButton).performClick();
        assertEquals(PurchaseActivity.class.getName(), OtherActivityTest.nextStarted(list));

        Purchases.answerPaid(true);
        Purchases.buy();
        list.findViewById(R.id.clearTrashButton).performClick();
        Photos.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Photos.idle();
        assertFalse(photos.file("similar2.png").exists());
        assertFalse(photos.file("similar1.png").exists());
        assertEquals("0", Photos.start().trashCount.getText().toString());
    }

    @Test
    public void purchaseAnsweredUnpaidStoresNoTime() {
        PurchaseActivity purchase = Purchases.buy();
        assertEquals(purchase.getString(R.string.purchase_failed),
                ((TextView) purchase.findViewById(R.id.purchase_status)).getText().toString());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(purchase).getLong("timeEnd", 0));
        TrashListActivity list = Robolectric.buildActivity(TrashListActivity.class).setup().get();
        list.findViewById(R.id.clearTrashButton).performClick();
        assertEquals(PurchaseActivity.class.getName(), OtherActivityTest.nextStarted(list));
    }

    @Test
    public void ignoreListUnignoresAllAndItsViewerUnignoresASwipedPhoto() {
        // Replaces the ignore list with one group of two sample photos; the -1 stands as a taken
        // time.
        PhotoGroup kept = new PhotoGroup();
        kept.add(new PhotoItem(photos.file("old.png"), -1));
        kept.add(new PhotoItem(photos.file("dup1.png"), -1));
        Statics.ignoreList = new ArrayList<>(java.util.Arrays.asList(kept));

        main.onIgnoreClick(null);
        assertEquals(IgnoreListActivity.class.getName(), OtherActivityTest.nextStarted(main));
        ActivityController<IgnoreListActivity> controller = Robolectric.buildActivity(IgnoreListActivity.class).setup();
        RecyclerView grid = grid(controller.get());
        assertEquals("2", ((TextView) grid.getChildAt(0).findViewById(R.id.count)).getText().toString());
        // Opening the group's cell starts the ignore viewer. A drag down there unignores the shown
        // photo and leaves one in the group.
        grid.getChildAt(0).performClick();
        assertEquals(IgnorePhotoViewActivity.class.getName(), OtherActivityTest.nextStarted(controller.get()));
        ActivityController<IgnorePhotoViewActivity> viewer = Robolectric.buildActivity(IgnorePhotoViewActivity.class).setup();
        Photos.settle(() -> ((android.view.ViewGroup) viewer.get().findViewById(R.id.pager)).getChildCount() > 0);
        Photos.drag(viewer.get(), viewer.get().getWindow().getDecorView().getHeight() / 2f);
        assertEquals(1, Statics.ignoreList.get(0).size());
        // Takes the viewer all the way to destroy, so the reread shows what the viewer left
        // behind; the group still holds one photo.
        viewer.pause().stop().destroy();
        Statics.readIgnoreList(RuntimeEnvironment.getApplication());
        assertEquals(1, Statics.ignoreList.get(0).size());

        // Unignore all from the menu, then destroying the grid screen, leaves the saved ignore
        // list empty.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.unignore_all));
        controller.pause().stop().destroy();
        Statics.readIgnoreList(RuntimeEnvironment.getApplication());
        assertTrue(Statics.ignoreList.isEmpty());
    }
}
