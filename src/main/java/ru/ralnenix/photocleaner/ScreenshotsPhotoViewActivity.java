/*
 * Shows the photos of Statics.currentGroup as swipeable pages, with a bottom sheet that holds a
 * BottomTrashFragment and a trash photo count. A vertical swipe longer than a quarter of the
 * screen height takes the current photo out of currentGroup. A positive swipe files the photo into
 * Statics.trashList and a negative one into Statics.ignoreList, each time beside photos from the
 * same Statics.similarPaths set. Changed lists are written back through Statics in onDestroy.
 * Emptying the trash deletes the files, but only while a stored timeEnd lies in the future;
 * otherwise the purchase screen opens.
 */
package ru.ralnenix.photocleaner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.util.ArrayList;

import ru.ralnenix.photocleaner.pages.OtherPageFragment;
import ru.ralnenix.photocleaner.pages.OtherPagerAdapter;
import ru.ralnenix.photocleaner.tools.Analytic;
import ru.ralnenix.photocleaner.utils.BundleMaker;

public class ScreenshotsPhotoViewActivity extends AppCompatActivity
{
    OtherPagerAdapter adapter;
    BottomSheetBehavior<LinearLayout> behavior;
    LinearLayout bottomSheet;
    CoordinatorLayout coordinator;
    /**
     * Set when a swipe changes the ignore or trash list; onDestroy saves only the lists whose flag
     * is set.
     */
    boolean ignoreListUpdated = false;
    boolean trashListUpdated = false;
    TextView trashText;
    /**
     * Photos across all trash groups, not the group count: groups of 3 and 2 photos give 5. It is
     * summed in onCreate, raised by each trash swipe, reset by emptying, and feeds both count
     * labels and the analytics.
     */
    int fullTrashSize = 0;
    Button emptyTrashButton;
    BottomTrashFragment bottomTrashFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On API 19 and 20 the status bar is made translucent, and on 19+ the layout flags let
        // content draw beneath it.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21)
        {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // From API 21 the translucent flag set above is cleared again and the bar is painted
        // transparent instead.
        if (Build.VERSION.SDK_INT >= 21)
        {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_other_photo_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toolbar's own title is blanked so that only the custom toolbar_title view shows
        // text.
        toolbar.setTitle("");
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.screenshots_title));

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        trashText = findViewById(R.id.trash_text);
        for(PhotoGroup pg:Statics.trashList) fullTrashSize += pg.size();

        final ViewPager viewPager = findViewById(R.id.pager);
        emptyTrashButton = findViewById(R.id.empty_trash);
        bottomSheet = findViewById(R.id.bottom_sheet);
        coordinator = findViewById(R.id.drawer_layout);

        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
        // Groups of more than four photos keep two pages alive on each side; smaller groups keep
        // four, which holds every page of the group.
        viewPager.setOffscreenPageLimit(Statics.currentGroup.size() > 4 ? 2 : 4);

        bottomTrashFragment = new BottomTrashFragment();


        getSupportFragmentManager().beginTransaction()
            .add(R.id.trashFragment, bottomTrashFragment)
            .commit();

        // Both labels start with the same formatted count, and every later change updates the
        // fragment copy and the trash_text view together.
        bottomTrashFragment.setTrashText(String.format(getString(R.string.photos_count), fullTrashSize));
        trashText.setText(String.format(getString(R.string.photos_count), fullTrashSize));

        behavior = BottomSheetBehavior.from(bottomSheet);

        // Only the fully expanded and fully collapsed states are logged, with the trash count at
        // that moment; dragging and settling states are ignored.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                BundleMaker maker = new BundleMaker().addInt("TrashOpen", fullTrashSize)
                    .addString("Folder", "Screenshots");
                if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    Analytic.log("Trash Open", maker.addBoolean("Trash", true).make());
                else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    Analytic.log("Trash Open", maker.addBoolean("Trash", false).make());
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {

            }
        });

        // The flag defaults to true and is turned off with a synchronous commit before the
        // onboarding screen starts, so onboarding appears only on the first visit.
        boolean firstStart = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .getBoolean(getString(R.string.first_start_key), true);

        if (firstStart)
        {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putBoolean(getString(R.string.first_start_key), false).commit();
            startActivity(new Intent(this, OtherOnboardActivity.class));
        }

        // The anonymous adapter subclass receives vertical swipes from the pages as a signed
        // distance, which is checked against a quarter of Statics.height.
        viewPager.setAdapter(adapter = new OtherPagerAdapter(getSupportFragmentManager(), viewPager)
        {
            @Override
            public void onVerticalSwipe(int direction)
            {
                // Example: with Statics.height 2000 the threshold is 500, so a swipe of 600 or
                // -600 acts and one of 400 does nothing.
                if (Math.abs(direction) > Statics.height / 4)
                {
                    // The photo is taken before the pager moves, because the current item changes
                    // below.
                    int savedPointer = viewPager.getCurrentItem();
                    final PhotoItem item = Statics.currentGroup.get(savedPointer);

                    // When a page lies to the left, the pager first slides to it. On the first
                    // page with more photos behind it, the group preview comes from the second
                    // page's bitmap, since that page becomes the first.
                    if (viewPager.getCurrentItem() > 0)
                    {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    }
                    else
                    {
                        if (Statics.currentGroup.getItems().size() > 1)
                        {
                            OtherPageFragment secondElement = (OtherPageFragment) adapter
                                .instantiateItem(viewPager, 1);

                            Statics.currentGroup.setPreview(secondElement.getBitmap());
                        }
                    }

                    // Removal comes before notifyDataSetChanged so that the adapter recounts
                    // without the photo.
                    Statics.currentGroup.remove(item);

                    adapter.notifyDataSetChanged();

                    ArrayList<String> similarSet = null;
                    // A positive direction means trash and the else branch means ignore. Both
                    // first find the similarPaths set holding this photo's path and return if none
                    // does, which skips the list update, the counters and the logging.
                    if (direction > 0)
                    {
                        for (ArrayList<String> similar : Statics.similarPaths)
                        {
                            for (String path : similar)
                            {
                                if (path.equals(item.getFile().getPath()))
                                {
                                    similarSet = similar;
                                    break;
                                }
                            }
                            if (similarSet != null) break;
                        }
                        if (similarSet == null) return;

                        boolean added = false;

                        // Uses the same grouping rule as the ignore branch below: the first trash
                        // group holding any path of the similar set gets the photo, otherwise a
                        // new group goes to the front.
                        for (PhotoGroup group : Statics.trashList)
                        {
                            if (added) break;
                            for (PhotoItem photoItem : group.getItems())
                            {
                                if (added) break;
                                for (String path : similarSet)
                                {
                                    if (photoItem.getFile().getPath().equals(path))
                                    {
                                        group.add(item);
                                        added = true;
                                        break;
                                    }

                                }
                            }
                        }

                        if (!added)
                        {
                            PhotoGroup pg = new PhotoGroup();
                            pg.add(item);
                            Statics.trashList.add(0, pg);
                        }

                        // Only the trash branch raises the count and refreshes the trash views;
                        // the button turns on because the count is now at least 1.
                        trashListUpdated = true;

                        fullTrashSize++;
                        emptyTrashButton.setEnabled(fullTrashSize > 0);
                        bottomTrashFragment.rebuildTrash();
                        trashText.setText(String.format(getString(R.string.photos_count), fullTrashSize));
                        bottomTrashFragment.setTrashText(String.format(getString(R.string.photos_count), fullTrashSize));

                        Analytic.log("Photo look", new BundleMaker().addInt("Photo", Statics.currentGroup.size())
                            .addString("Folder", "Screenshots")
                            .addBoolean("SwypeDown_trash", true).make());
                    }
                    else
                    {
                        for (ArrayList<String> similar : Statics.similarPaths)
                        {
                            for (String path : similar)
                            {
                                if (path.equals(item.getFile().getPath()))
                                {
                                    similarSet = similar;
                                    break;
                                }
                            }
                            if (similarSet != null) break;
                        }
                        if (similarSet == null) return;

                        boolean added = false;

                        // The photo joins the first ignore group that holds any path from its
                        // similar set. If none does, it starts a new group at the front of
                        // ignoreList.
                        for (PhotoGroup group : Statics.ignoreList)
                        {
                            if (added) break;
                            for (PhotoItem photoItem : group.getItems())
                            {
                                if (added) break;
                                for (String path : similarSet)
                                {
                                    if (photoItem.getFile().getPath().equals(path))
                                    {
                                        group.add(item);
                                        added = true;
                                        break;
                                    }

                                }
                            }
                        }

                        if (!added)
                        {
                            PhotoGroup pg = new PhotoGroup();
                            pg.add(item);
                            Statics.ignoreList.add(0, pg);
                        }

                        ignoreListUpdated = true;

                        // Only the ignore branch closes the screen once the group has no photos
                        // left.
                        if(Statics.currentGroup.size() == 0)
                        {
                            finish();
                        }
                        Analytic.log("Photo look", new BundleMaker().addInt("Photo", Statics.currentGroup.size())
                            .addString("Folder", "Screenshots")
                            .addBoolean("SwypeUP_ignor", true).make());
                    }
                }
            }
        });
    }

    /**
     * Sets or clears the given bits in the window's layout flags and reapplies the params. For
     * example, on=false with FLAG_TRANSLUCENT_STATUS removes just that bit and leaves the rest.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on)
    {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on)
        {
            winParams.flags |= bits;
        }
        else
        {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onDestroy()
    {
        // Both saves share one try, so an IOException from the ignore save skips the trash save;
        // the error is only printed.
        try
        {
            if (ignoreListUpdated) Statics.updateIgnoreList(getApplicationContext());
            if (trashListUpdated) Statics.updateTrashList(getApplicationContext());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Opens the trash sheet fully; the View parameter gives it the shape of a click handler.
     */
    public void onBottomSheetPullClick(View view)
    {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onBackPressed()
    {
        // Back first collapses an open or moving sheet; only a collapsed sheet lets the activity
        // close.
        if (behavior.getState() != BottomSheetBehavior.STATE_COLLAPSED)
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else super.onBackPressed();
    }

    public void onEmptyTrashClick(View view)
    {
        // timeEnd is read in the same millisecond scale as currentTimeMillis with a default of 0,
        // so when no value is stored the difference is negative and the purchase screen opens.
        long timeEnd = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("timeEnd", 0);
        if(timeEnd - System.currentTimeMillis() <= 0)
        {
            startActivity(new Intent(this, PurchaseActivity.class));
            return;
        }

        EmptyTrashDialog dialog = new EmptyTrashDialog();
        dialog.setPositiveListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Each delete is tried on its own, and exceptions are swallowed so that the loop
                // goes on through every trash photo.
                for(PhotoGroup pg:Statics.trashList)
                {
                    for(PhotoItem pi:pg.getItems())
                    {
                        try
                        {
                            pi.getFile().delete();
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
                // The cleared list is saved at once rather than waiting for onDestroy.
                Statics.trashList.clear();
                try
                {
                    Statics.updateTrashList(getApplicationContext());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                // The count and views are reset before finish() closes the screen.
                fullTrashSize = 0;
                adapter.notifyDataSetChanged();

                bottomTrashFragment.rebuildTrash();
                emptyTrashButton.setEnabled(false);
                trashText.setText(String.format(getString(R.string.photos_count), fullTrashSize));
                bottomTrashFragment.setTrashText(String.format(getString(R.string.photos_count), fullTrashSize));
                dialog.dismiss();
                finish();
            }
        }).setNegativeListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "emptyTrashDialog");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Enables the button from the group count of the shared trash list rather than from
        // fullTrashSize.
        emptyTrashButton.setEnabled(Statics.trashList.size() > 0);
    }
}
