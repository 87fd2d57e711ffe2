/*
 * Pager adapter over Statics.currentGroup that creates OtherPageFragment pages. It gives them its
 * handler and a pool with one thread per available processor for decoding bitmaps. getItemPosition
 * always returns POSITION_NONE, so after deletePage removes an item and notifies, every page is
 * rebuilt from the updated list. Subclasses decide what a settled swipe does.
 */
package ru.ralnenix.photocleaner.pages;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.concurrent.ExecutorService;

import ru.ralnenix.photocleaner.Statics;
import ru.ralnenix.photocleaner.Utils;

public abstract class OtherPagerAdapter extends FragmentStatePagerAdapter {
    Handler handler;
    View background;

    ExecutorService bitmapLoader;

    public OtherPagerAdapter(FragmentManager fm, View v) {
        super(fm);
        background = v;
        handler = new Handler();
        bitmapLoader = Utils.newPool(Runtime.getRuntime().availableProcessors());
    }

    @Override
    public int getCount() {
        return Statics.currentGroup.size();
    }

    @Override
    public Fragment getItem(int position) {
        return OtherPageFragment.newInstance(position, this);
    }

    public void deletePage(int index) {
        Statics.currentGroup.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public abstract void onVerticalSwipe(int pos);
}
