/*
 * Pages through the photos of the current group and sorts them by vertical swipes: a swipe down
 * moves the photo to the trash, a swipe up moves it to the ignore list. The current group and both
 * lists live in Statics and are changed in memory; two flags record which list changed so
 * onDestroy writes back only those. A bottom sheet holds the trash fragment and a photo count,
 * both kept in step with fullTrashSize. Emptying the trash checks a stored end time, asks for
 * confirmation, then deletes every trashed file and closes the screen.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.ralnenix.photocleaner.pages.OtherPageFragment;
import ru.ralnenix.photocleaner.pages.OtherPagerAdapter;
import ru.ralnenix.photocleaner.tools.Analytic;
import ru.ralnenix.photocleaner.utils.BundleMaker;

public class OtherPhotoViewActivity extends AppCompatActivity {
    BottomSheetBehavior<LinearLayout> behavior;
    LinearLayout bottomSheet;
    BottomTrashFragment bottomTrashFragment;
    CoordinatorLayout coordinator;
    /**
     * Set when a swipe adds to Statics.ignoreList; onDestroy then saves that list.
     */
    boolean ignoreListUpdated = false;
    /**
     * Set when the trash changes, by a swipe or by emptying; onDestroy then saves it.
     */
    boolean trashListUpdated = false;
    Button emptyTrashButton;
    /**
     * Running count of photos across all trash groups: summed in onCreate, raised by one per trash
     * swipe, reset to zero on emptying.
     */
    int fullTrashSize = 0;
    TextView trashText;
    OtherPagerAdapter adapter;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On KitKat only, the status bar is made translucent with the window flag. From Lollipop
        // the flag is cleared again and the bar is coloured transparent instead. From KitKat on,
        // the layout flags below let content draw under the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Прозрачная строка состояния
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //Цвета панелей
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_other_photo_view);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The title uses the first photo's file modification time, while list cards use the stored
        // photo date; Statics.currentGroup must not be empty here.
        Date d = new Date(Statics.currentGroup.get(0).getFile().lastModified());
        String mon = new SimpleDateFormat("LLLL", Locale.getDefault()).format(d);
        toolbar.setTitle("");
        ((TextView)findViewById(R.id.toolbar_title)).setText(mon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        trashText = findViewById(R.id.trash_text);
        for (PhotoGroup photoGroup : Statics.trashList){
            fullTrashSize+=photoGroup.size();
        }
        ViewPager pager = findViewById(R.id.pager);
        emptyTrashButton = findViewById(R.id.empty_trash);
        bottomSheet = findViewById(R.id.bottom_sheet);
        coordinator = findViewById(R.id.drawer_layout);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
        // Keeps two pages on each side for groups of more than four photos, otherwise four, so a
        // group of up to four stays fully loaded.
        pager.setOffscreenPageLimit(Statics.currentGroup.size()>4?2:4);
        bottomTrashFragment = new BottomTrashFragment();
        this.getSupportFragmentManager().beginTransaction().add(R.id.trashFragment, this.bottomTrashFragment).commit();
        bottomTrashFragment.setTrashText(String.format(getString(R.string.photos_count), fullTrashSize));
        trashText.setText(String.format(getString(R.string.photos_count), fullTrashSize));
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                // Logs the trash count whenever the sheet settles fully open or fully closed;
                // dragging and other states are not logged.
                BundleMaker maker = new BundleMaker()
                        .addInt("TrashOpen", fullTrashSize)
                        .addString("Folder", "Other");
                if (i == BottomSheetBehavior.STATE_EXPANDED) {
                    Analytic.log("Trash Open", maker.addBoolean("Trash", true).make());
                } else if (i == BottomSheetBehavior.STATE_COLLAPSED){
                    Analytic.log("Trash Open", maker.addBoolean("Trash", false).make());

                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });
        // The first-start flag is written synchronously with commit() before onboarding starts, so
        // onboarding opens only on the first visit.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.first_start_key), true)) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(
                    getString(R.string.first_start_key), false
            ).commit();
            startActivity(new Intent(this, OtherOnboardActivity.class));
        }
        pager.setAdapter(adapter = new OtherPagerAdapter(getSupportFragmentManager(), pager) {
            @Override
            public void onVerticalSwipe(int delta) {
                // Only swipes longer than a quarter of the screen height count, in either
                // direction; with Statics.height 2000, a delta above 500 or below -500 acts.
                if (Math.abs(delta) > Statics.height / 4) { //both
                    // The photo is read before the pager moves, so it is the one that was swiped.
                    int idx = pager.getCurrentItem();
                    PhotoItem item = Statics.currentGroup.get(idx);
                    // Steps back one page when possible. On the first page, the next photo's
                    // bitmap becomes the group preview, since that photo becomes first once this
                    // one is removed.
                    if (pager.getCurrentItem() > 0) {
                        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                    } else if (Statics.currentGroup.getItems().size() > 1) {
                        Statics.currentGroup.setPreview(((OtherPageFragment) adapter.instantiateItem(pager, 1)).getBitmap());
                    }

                    // The photo leaves the current group here, before the similar-set lookup; the
                    // early returns below do not put it back.
                    Statics.currentGroup.remove(item);
                    adapter.notifyDataSetChanged();
                    ArrayList<String> arr = null;
                    // A positive delta is a downward swipe.
                    if (delta > 0) { //down -> trash
                        // Finds the first set in Statics.similarPaths containing this photo's
                        // path; the inner break and the check after it stop both loops at the
                        // first match.
                        for (ArrayList<String> stringArrayList : Statics.similarPaths) {
                            for (String path : stringArrayList) {
                                if (path.equals(item.getFile().getPath())) {
                                    arr = stringArrayList;
                                    break;
                                }
                            }
                            if (arr != null) break;
                        }
                        if (arr == null) return;
                        boolean inserted = false;

                        // Keeps similar photos together in the trash by joining the first trash
                        // group that holds any path from the found set; only when none does is a
                        // new group put at the front.
                        for (PhotoGroup photoGroup : Statics.trashList) {
                            for (PhotoItem item2 : photoGroup.getItems()) {
                                for (String path : arr) {
                                    if (item2.getFile().getPath().equals(path)) {
                                        inserted = true;
                                        photoGroup.add(item);
                                        break;
                                    }
                                }
                                if (inserted) break;
                            }
                            if (inserted) break;

                        }
                        if (!inserted) {
                            PhotoGroup group = new PhotoGroup();
                            group.add(item);
                            Statics.trashList.add(0, group);
                        }


                        // The count grows by exactly one photo, and the button, the fragment's
                        // list and both texts are all refreshed from it.
                        trashListUpdated = true;
                        fullTrashSize++;
                        emptyTrashButton.setEnabled(fullTrashSize > 0);
                        bottomTrashFragment.rebuildTrash();
                        trashText.setText(String.format(getString(R.string.photos_count), fullTrashSize));
                        bottomTrashFragment.setTrashText(String.format(getString(R.string.photos_count), fullTrashSize));
                        Analytic.log("Photo look", new BundleMaker()
                                .addInt("Photo", Statics.currentGroup.size())
                                .addString("Folder", "Albums")
                                .addBoolean("SwypeDown_trash", true)
                                .make());
                    } else { //up -> ignore
                        for (ArrayList<String> stringArrayList : Statics.similarPaths) {
                            for (String path : stringArrayList) {
                                if (path.equals(item.getFile().getPath())) {
                                    arr = stringArrayList;
                                    break;
                                }
                            }
                            if (arr != null) break;
                        }
                        if (arr == null) return;
                        boolean inserted = false;

                        // Joins the first ignore group holding any path from that set. Otherwise
                        // the photo starts a new group at the front of ignoreList.
                        for (PhotoGroup photoGroup : Statics.ignoreList) {
                            for (PhotoItem item2 : photoGroup.getItems()) {
                                for (String path : arr) {
                                    if (item2.getFile().getPath().equals(path)) {
                                        inserted = true;
                                        photoGroup.add(item);
                                        break;
                                    }
                                }
                                if (inserted) break;
                            }
                            if (inserted) break;

                        }
                        if (!inserted) {
                            PhotoGroup group = new PhotoGroup();
                            group.add(item);
                            Statics.ignoreList.add(0, group);
                        }
                        ignoreListUpdated = true;

                        // Closes the screen once the last photo has been swiped away.
                        if (Statics.currentGroup.size() == 0) {
                            finish();
                        }
                        Analytic.log("Photo look", new BundleMaker()
                                .addInt("Photo", Statics.currentGroup.size())
                                .addString("Folder", "Albums")
                                .addBoolean("SwypeUP_ignor", true)
                                .make());

                    }
                }
            }
        });
    }
    /**
     * Sets or clears one bit in the window's flags and reapplies the attributes, leaving the other
     * flags as they were.
     */
    public static void setWindowFlag(Activity activity, final int flag, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= flag;
        } else {
            winParams.flags &= ~flag;
        }
        win.setAttributes(winParams);
    }
    @Override
    protected void onDestroy() {
        // Saves only the lists changed on this screen. An IOException is printed, and the activity
        // still goes on to be destroyed.
        try {
            if (ignoreListUpdated) {
                Statics.updateIgnoreList(getApplicationContext());
            }

            if (trashListUpdated){
                Statics.updateTrashList(getApplicationContext());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void onBottomSheetPullClick(View view) {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses a bottom sheet that is open or moving; only when it is already
        // collapsed does it leave the screen.
        if (behavior.getState() != BottomSheetBehavior.STATE_COLLAPSED){
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);


        } else {
            super.onBackPressed();
        }
    }

    public void onEmptyTrashClick(View view) {
        // Goes to the purchase screen when the stored end time is absent (default 0) or has
        // passed. A timeEnd one minute ahead gives a positive difference and opens the dialog.
        if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("timeEnd", 0)-System.currentTimeMillis() <= 0)
        {
            startActivity(new Intent(this, PurchaseActivity.class));
            return;
        }
        new EmptyTrashDialog()
                .setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialinterface, int i) {
                        for (PhotoGroup photoGroup : Statics.trashList) {
                            for (PhotoItem item : photoGroup.getItems()) {
                                try {
                                    // A failure on one file is swallowed, so the loop still tries
                                    // the rest, and the in-memory trash is cleared either way.
                                    item.getFile().delete();
                                } catch (Exception e) {
                                }

                            }
                        }
                        Statics.trashList.clear();
                        // Marking the trash as changed makes onDestroy, reached after finish()
                        // below, save the now empty list.
                        trashListUpdated = true;
                        fullTrashSize = 0;
                        adapter.notifyDataSetChanged();
                        bottomTrashFragment.rebuildTrash();
                        emptyTrashButton.setEnabled(false);
                        trashText.setText(String.format(getString(R.string.photos_count), fullTrashSize));
                        bottomTrashFragment.setTrashText(String.format(getString(R.string.photos_count), fullTrashSize));
                        dialinterface.dismiss();
                        finish();
                    }
                })
                .setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialinterface, int i) {
                        dialinterface.dismiss();
                    }
                })
                .show(getSupportFragmentManager(), "emptyTrashDialog");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed from Statics.trashList on every resume, including the first one after
        // onCreate.
        emptyTrashButton.setEnabled(Statics.trashList.size() > 0);
    }
}
