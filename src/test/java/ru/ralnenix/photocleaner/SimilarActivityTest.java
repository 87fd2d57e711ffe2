/*
 * Exercises the card screens for similar and duplicate stacks over the sample folder. It covers
 * the count on the move button as boxes are checked, moving to trash and keeping all for one card
 * or the whole screen, the full-screen viewer returning its result to a card, recreation, cards
 * past the first batch, and confirmed trash emptying. The sample gives one similar stack of three
 * (similar1 to similar3) and one duplicate stack of two (dup1 and dup2). Tests read the shared
 * Statics lists directly, and after destroying a screen they reread the saved trash list to check
 * what it stored.
 */
package ru.ralnenix.photocleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimilarActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Photos photos;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        photos = new Photos(temp.getRoot()).sample();
        main = Photos.start();
    }

    /**
     * Runs the looper until the first card has a height and returns the controller, so a test can
     * still destroy or recreate the screen.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        LinearLayout list = controller.get().findViewById(R.id.card_list);
        Photos.settle(() -> list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0);
        return controller;
    }

    /**
     * Depth-first, this adds every view of the given type under view, including view itself.
     */
    static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /**
     * Returns the first card, or null once every card has left the list.
     */
    static View card(Activity activity) {
        return ((LinearLayout) activity.findViewById(R.id.card_list)).getChildAt(0);
    }

    /**
     * Counts photos over all trash groups, not the groups themselves.
     */
    static int trashed() {
        int count = 0;
        for (PhotoGroup group : Statics.trashList) count += group.size();
        return count;
    }

    @Test
    public void checkingCountsAndMoveToTrashTakesTheCheckedOff() {
        // With a null view this opens the similar screen. Its card starts with two of its three
        // boxes checked, so the button reads (2).
        main.onSimilarClick(null);
        ActivityController<SimilarActivity> controller = open(SimilarActivity.class);
        SimilarActivity similar = controller.get();
        View card = card(similar);
        Button move = card.findViewById(R.id.move_to_trash);
        assertEquals("Move to trash (2)", move.getText().toString());
        List<View> boxes = new ArrayList<>();
        collect(card, CheckBox.class, boxes);
        CheckBox checked = null;
        // The loop keeps the last checked box it finds; any checked box would do here.
        for (View box : boxes) if (((CheckBox) box).isChecked()) checked = (CheckBox) box;
        checked.performClick();
        assertEquals("Move to trash (1)", move.getText().toString());
        checked.performClick();
        assertEquals("Move to trash (2)", move.getText().toString());

        // Moving trashes both checked photos and removes the card. The count still reads 2 when
        // reread from storage after destroy, so the move was saved.
        move.performClick();
        assertEquals(2, trashed());
        assertEquals(0, ((LinearLayout) similar.findViewById(R.id.card_list)).getChildCount());
        controller.destroy();
        Statics.readTrashList(RuntimeEnvironment.getApplication());
        assertEquals(2, trashed());
    }

    @Test
    public void keepAllPutsTheStackIntoTheIgnoreList() {
        main.onSimilarClick(null);
        SimilarActivity similar = open(SimilarActivity.class).get();
        card(similar).findViewById(R.id.keep_all).performClick();
        assertEquals(1, Statics.ignoreList.size());
        assertEquals(3, Statics.ignoreList.get(0).size());
        assertEquals(0, ((LinearLayout) similar.findViewById(R.id.card_list)).getChildCount());
    }

    @Test
    public void fullViewComesBackToTheCard() {
        main.onSimilarClick(null);
        ActivityController<SimilarActivity> controller = open(SimilarActivity.class);
        SimilarActivity similar = controller.get();
        List<View> boxes = new ArrayList<>();
        collect(card(similar), CheckBox.class, boxes);
        // Unchecks one box, so moving trashes a single photo and the card stays with the other
        // two.
        for (View box : boxes) if (((CheckBox) box).isChecked()) {
            box.performClick();
            break;
        }
        card(similar).findViewById(R.id.move_to_trash).performClick();
        // Lets the card update after the partial move before it is clicked.
        Photos.idle();
        card(similar).findViewById(R.id.card).performClick();
        // The card opens its full view for a result, and the captured request is reused to build
        // that viewer.
        Intent request = shadowOf(similar).getNextStartedActivityForResult().intent;
        assertEquals(SimilarPhotoViewActivity.class.getName(), request.getComponent().getClassName());

        SimilarPhotoViewActivity view = Robolectric.buildActivity(SimilarPhotoViewActivity.class, request).setup().get();
        Photos.idle();
        view.findViewById(R.id.keep_all).performClick();
        assertTrue(view.isFinishing());
        // Hands the viewer's result code and intent back to the similar screen, as the framework
        // would when the viewer finishes. Keep all then puts the card's two remaining photos in
        // one ignore group, and the card leaves the list.
        shadowOf(similar).receiveResult(request, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        assertEquals(2, Statics.ignoreList.get(0).size());
        assertEquals(0, ((LinearLayout) similar.findViewById(R.id.card_list)).getChildCount());
        controller.destroy();
        Statics.readTrashList(RuntimeEnvironment.getApplication());
        // The photo trashed before the full view was opened is still in the saved trash list.
        assertEquals(1, trashed());
    }

    @Test
    public void screensSurviveRecreation() {
        main.onSimilarClick(null);
        SimilarActivity similar = open(SimilarActivity.class).get();
        card(similar).findViewById(R.id.card).performClick();
        Intent request = shadowOf(similar).getNextStartedActivityForResult().intent;
        // Recreates a second SimilarActivity, then the viewer built from the request; the test
        // passes if the pager still lays out a page.
        open(SimilarActivity.class).recreate();
        ViewPager pager = Robolectric.buildActivity(SimilarPhotoViewActivity.class, request).setup().recreate().get().findViewById(R.id.pager);
        Photos.settle(() -> pager.getChildCount() > 0 && pager.getChildAt(0).getHeight() > 0);
    }

    @Test
    public void cardsPastTheFirstBatchAreShown() throws Exception {
        // Ten pairs of identical copies, one pair per day in April, each pair in its own grey
        // (0x010101 times 1 to 10). Each pair's copies are taken at the same moment, so it forms
        // both a similar stack and a duplicate stack. That gives 11 cards on each screen: ten
        // pairs plus the sample's own stack.
        for (int i = 0; i < 10; i++) {
            String taken = String.format("2024-04-%02dT10:00:00", i + 1);
            photos.copy(photos.add("pair" + i + "a.png", 0x010101 * (i + 1), taken), "pair" + i + "b.png", taken);
        }
        main.doRadar();
        Photos.waitForScan(main);
        main.onSimilarClick(null);
        checkAllCardsShow(open(SimilarActivity.class).get(), 11);
        main.onDuplicatesClick(null);
        checkAllCardsShow(open(DuplicatesActivity.class).get(), 11);
    }

    /**
     * Scrolls to the end of the list and calls refreshList so the later cards load, then waits
     * until all count cards exist and the last one has a height.
     */
    static void checkAllCardsShow(Activity screen, int count) {
        LinearLayout list = screen.findViewById(R.id.card_list);
        screen.findViewById(R.id.scroll).scrollTo(0, list.getHeight());
        if (screen instanceof SimilarActivity) ((SimilarActivity) screen).refreshList();
        else ((DuplicatesActivity) screen).refreshList();
        Photos.settle(() -> list.getChildCount() == count && list.getChildAt(count - 1).getHeight() > 0);
    }

    @Test
    public void keepAllOfTheScreenBuildsTheListAgain() {
        main.onSimilarClick(null);
        SimilarActivity similar = open(SimilarActivity.class).get();
        similar.onKeepAllClick(null);
        Photos.settle(() -> card(similar) != null && card(similar).getHeight() > 0);
        main.onDuplicatesClick(null);
        DuplicatesActivity duplicates = open(DuplicatesActivity.class).get();
        duplicates.onKeepAllClick(null);
        Photos.settle(() -> card(duplicates) != null && card(duplicates).getHeight() > 0);
    }

    @Test
    public void duplicatesMoveTheSecondCopyToTrash() {
        main.onDuplicatesClick(null);
        DuplicatesActivity duplicates = open(DuplicatesActivity.class).get();
        Button move = card(duplicates).findViewById(R.id.move_to_trash);
        assertEquals("Move to trash (1)", move.getText().toString());
        move.performClick();
        assertEquals(1, trashed());
        assertEquals(0, ((LinearLayout) duplicates.findViewById(R.id.card_list)).getChildCount());
    }

    @Test
    public void duplicatesKeepAllKeepsBothCopies() {
        main.onDuplicatesClick(null);
        DuplicatesActivity duplicates = open(DuplicatesActivity.class).get();
        card(duplicates).findViewById(R.id.keep_all).performClick();
        assertEquals(2, Statics.ignoreList.get(0).size());
        assertEquals(0, ((LinearLayout) duplicates.findViewById(R.id.card_list)).getChildCount());
    }

    @Test
    public void emptyTrashDeletesOnlyWhenConfirmed() {
        main.onDuplicatesClick(null);
        DuplicatesActivity duplicates = open(DuplicatesActivity.class).get();
        card(duplicates).findViewById(R.id.move_to_trash).performClick();
        // The path is taken before emptying, because a confirmed empty clears the trash list.
        String path = Statics.trashList.get(0).get(0).getPath();

        duplicates.onEmptyTrashClick(null);
        Photos.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Photos.idle();
        assertTrue(new java.io.File(path).exists());
        assertEquals(1, trashed());

        duplicates.onEmptyTrashClick(null);
        Photos.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Photos.idle();
        assertFalse(new java.io.File(path).exists());
        // After the positive button deletes the file, the saved trash list reads back empty.
        Statics.readTrashList(RuntimeEnvironment.getApplication());
        assertEquals(0, trashed());
    }
}
