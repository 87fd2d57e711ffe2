/*
 * Abstract pager adapter for one group of similar photos, which creates a SimilarPageFragment for
 * each position and holds the state those pages share. That state is the group itself, one check
 * flag per photo, the handler and executor used for decoding, and the list of visible pages.
 * Subclasses decide what a checkbox change or a vertical swipe does.
 */
package ru.ralnenix.photocleaner.pages;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import ru.ralnenix.photocleaner.PhotoGroup;
import ru.ralnenix.photocleaner.PhotoItem;
import ru.ralnenix.photocleaner.Utils;

public abstract class SimilarPagerAdapter extends FragmentStatePagerAdapter {
    ViewGroup background;
    PhotoGroup similarStack;

    /**
     * Entry i belongs to similarStack item i, and pages both read and write it.
     */
    public ArrayList<Boolean> checkStates;

    public ArrayList<SimilarPageFragment> cachedFragments;

    Handler handler;
    ExecutorService bitmapLoader;

    public Bitmap smallBitmap;
    public int smallBitmapPosition = -1;
    public boolean allowPicturesClear = true;
    public boolean loadPictures;

    public int currentViewingPosition;

    public SimilarPagerAdapter(FragmentManager fragmentManager, ViewGroup background, PhotoGroup similarStack) {
        super(fragmentManager);
        this.background = background;
        handler = new Handler();
        bitmapLoader = Utils.newPool(1);
        this.similarStack = similarStack;
        checkStates = new ArrayList<>(similarStack.size());
        cachedFragments = new ArrayList<>();
        // Adds one true flag per photo and then clears the first one, so a group of 3 starts as
        // [false, true, true]; an empty group makes set(0) throw IndexOutOfBoundsException.
        for (PhotoItem item :
                similarStack.getItems()) {
            checkStates.add(true);
        }
        // the first photo is the best result and is kept by default
        checkStates.set(0, false);
    }

    /**
     * Clears every flag, the first one included; pages already on screen pick up the change in
     * their onResume.
     */
    public void resetCheckStates() {
        for (int i = 0; i < similarStack.size(); i++) {
            checkStates.set(i, false);
        }
    }

    @Override
    public int getCount() {
        return similarStack.size();
    }

    @Override
    public Fragment getItem(int position) {
        return SimilarPageFragment.newInstance(position, this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public ArrayList<Boolean> getCheckStates() {
        return checkStates;
    }

    /**
     * Returning POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged,
     * so pages are rebuilt from the current state.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    public abstract void onCheckboxClick(int position, boolean isChecked);
    public abstract void onVerticalSwipe(int i);
}
