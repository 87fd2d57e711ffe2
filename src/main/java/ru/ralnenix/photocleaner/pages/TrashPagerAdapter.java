/*
 * Feeds pages to a ViewPager from the shared Statics.currentGroup list, creating one
 * TrashPageFragment per index. It owns the handler and the thread pool its pages use to decode
 * pictures. deletePage removes an item from the list and rebuilds the pages, and subclasses handle
 * a settled vertical swipe through onVerticalSwipe.
 */
package ru.ralnenix.photocleaner.pages;

import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.concurrent.ExecutorService;

import ru.ralnenix.photocleaner.Statics;
import ru.ralnenix.photocleaner.Utils;

public abstract class TrashPagerAdapter extends FragmentStatePagerAdapter {
    View background;
    Handler handler;
    ExecutorService bitmapLoader;
    public TrashPagerAdapter(FragmentManager fm, View background) {
        super(fm);
        this.background = background;
        handler = new Handler();
        // One decoding thread per available processor.
        bitmapLoader = Utils.newPool(Runtime.getRuntime().availableProcessors());
    }

    @Override
    public int getCount() {
        return Statics.currentGroup.size();
    }

    @Override
    public Fragment getItem(int position) {
        return TrashPageFragment.newInstance(position, this);
    }

    public void deletePage(int position){
        // Changes the shared list, so every other reader of Statics.currentGroup sees the removal.
        Statics.currentGroup.remove(position);
        notifyDataSetChanged();
    }

    public abstract void onVerticalSwipe(int position);

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so after a deletion each page fetches its item again at its new
        // index.
        return POSITION_NONE;
    }

}
