/*
 * Abstract pager adapter for the photo viewer, which creates a SimilarPhotoViewPageFragment for
 * each position of Statics.currentGroup. It shares a handler, a decoding executor and the caller's
 * check list with those pages, and subclasses decide what a checkbox change does.
 */
package ru.ralnenix.photocleaner.pages;

import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import ru.ralnenix.photocleaner.Statics;
import ru.ralnenix.photocleaner.Utils;

public abstract class SimilarPhotoViewPagerAdapter extends FragmentStatePagerAdapter {
    View background;

    ArrayList<Boolean> checkStates;

    public ArrayList<SimilarPageFragment> cachedFragments;

    Handler handler;
    ExecutorService bitmapLoader;

    public SimilarPhotoViewPagerAdapter(FragmentManager fragmentManager, View background, ArrayList<Boolean> checkStates) {
        super(fragmentManager);
        this.background = background;
        handler = new Handler();
        // The pool is sized to the processor count, so an eight-core device gets newPool(8).
        bitmapLoader = Utils.newPool(Runtime.getRuntime().availableProcessors());
        cachedFragments = new ArrayList<>();
        // The list is stored by reference, so the pages' changes go into the list that the caller
        // passed in.
        this.checkStates = checkStates;
    }

    @Override
    public int getCount() {
        // The page count follows whatever group is held in Statics.currentGroup at the time of the
        // call.
        return Statics.currentGroup.size();
    }


    @Override
    public Fragment getItem(int position) {
        return SimilarPhotoViewPageFragment.newInstance(position, this);
    }

    public ArrayList<Boolean> getCheckStates() {
        return checkStates;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes every page count as changed, so notifyDataSetChanged rebuilds all of
        // them.
        return POSITION_NONE;
    }

    public abstract void onCheckboxClick(int position, boolean isChecked);
}
