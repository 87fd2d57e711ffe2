/*
 * Binds SimilarListItem entries to rows that each show one stack from Statics.realSimilarStacks as
 * a ViewPager above a horizontal strip of thumbnails; the row position indexes both lists, so they
 * must line up. When loading is on, missing thumbnails are decoded on a thread pool, cached in the
 * item's bitmap list and shown through a Handler made with the adapter. Paging scrolls the strip
 * and scales its thumbnails. The strip offset and the selected page are saved into the item, so a
 * rebound row comes back where it was.
 */
package ru.ralnenix.photocleaner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import lombok.SneakyThrows;
import ru.ralnenix.photocleaner.pages.SimilarPagerAdapter;

public class SimilarListAdapter extends RecyclerView.Adapter<SimilarListAdapter.ViewHolder>
{

    /**
     * Holds the list passed to the constructor. add, remove and clear change it without any notify
     * call, so callers must notify the adapter themselves.
     */
    private List<SimilarListItem> items = new ArrayList<>();
    private View.OnClickListener listener;
    private AppCompatActivity activity;
    private ExecutorService bitmapLoader;
    private Context context;
    private Handler handler;
    /**
     * Read only in onBindViewHolder, so a change applies only to rows bound after it.
     */
    private boolean loadPictures = false;

    public void setOnItemClickListener(View.OnClickListener listener)
    {
        this.listener = listener;
    }

    public SimilarListItem get(int position)
    {
        return items.get(position);
    }

    public void clear()
    {
        items.clear();
    }


    public void setLoadPictures(boolean loadPictures)
    {
        this.loadPictures = loadPictures;
    }

    /**
     * oldScrollListener remembers the scroll listener this holder registered, so that a later bind
     * can remove it from the shared tree observer.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView text;
        public ViewPager pager;
        public LinearLayout thumbnails;
        public SimilarPagerAdapter adapter;
        public ViewTreeObserver.OnScrollChangedListener oldScrollListener;
        public HorizontalScrollView scroll;

        public ViewHolder(View v)
        {
            super(v);
            text = v.findViewById(R.id.text);
            pager = v.findViewById(R.id.pager);
            thumbnails = v.findViewById(R.id.thumbnails);
            scroll = v.findViewById(R.id.scroll);
        }
    }

    public SimilarListAdapter(List<SimilarListItem> items, AppCompatActivity activity)
    {
        this.items = items;
        this.activity = activity;
        this.context = activity.getApplicationContext();
        handler = new Handler();
        // The pool that decodes thumbnails is sized by the processor count.
        bitmapLoader = Utils.newPool(Runtime.getRuntime().availableProcessors());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.similar_list_item, parent, false);

        final ViewHolder holder = new ViewHolder(v);

        // The listener is read at creation time, so it must be set before rows are created to
        // reach them.
        v.setOnClickListener(listener);

        return holder;
    }

    @SneakyThrows
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final SimilarListItem similarItem = items.get(position);

        // Marks the item as on screen; onViewRecycled clears the mark.
        similarItem.setBound(true);

        holder.pager.setId(View.generateViewId());

        // Padding of half the screen width less 32dp on both sides lets the first and last
        // thumbnails scroll to the middle of the strip.
        holder.thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(context, 32), 0, Statics.width / 2 - Statics.dpToPx(context, 32), 0);

        // Stacks of more than three photos keep one page alive on each side; smaller stacks keep
        // two.
        if (Statics.realSimilarStacks.get(position).size() > 3)
            holder.pager.setOffscreenPageLimit(1);
        else holder.pager.setOffscreenPageLimit(2);

        // Thumbnails are rebuilt from scratch on each bind, and needLoad turns true again only if
        // some bitmap is still missing.
        holder.thumbnails.removeAllViews();
        similarItem.setNeedLoad(false);

        for (int i = 0; i < Statics.realSimilarStacks.get(position).size(); i++)
        {
            final PhotoItem item = Statics.realSimilarStacks.get(position).get(i);


            final int finalI = i;

            View view = LayoutInflater.from(context).inflate(R.layout.ignore_bottom_item, null);
            holder.thumbnails.addView(view);

            view.setId(View.generateViewId());

            final ImageView background = view.findViewById(R.id.background);
            background.setId(View.generateViewId());

            // A missing bitmap is decoded at 64dp only when loadPictures is on; otherwise the
            // thumbnail stays blank and needLoad stays true.
            if (similarItem.getBitmaps().get(finalI) == null)
            {
                similarItem.setNeedLoad(true);
                if(loadPictures)
                bitmapLoader.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Bitmap bitmap = PhotoUtils.lessResolution(item.getFile().getPath(), Statics.dpToPx(context, 64));
                        // The cache is filled on the worker thread, and the ImageView is updated
                        // through the handler because views must be touched on the UI thread.
                        similarItem.getBitmaps().set(finalI, bitmap);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                background.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else
            {
                background.setImageBitmap(similarItem.getBitmaps().get(finalI));
            }

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The index is read from the strip at click time, not from finalI.
                    holder.pager.setCurrentItem(holder.thumbnails.indexOfChild(v), true);
                }
            });

        }

        similarItem.getAdapter().loadPictures = loadPictures;
        holder.adapter = similarItem.getAdapter();
        // Detaching and then reattaching the adapter makes the pager rebuild its pages for this
        // item; allowPicturesClear is set before the refresh.
        holder.pager.setAdapter(null);
        holder.adapter.allowPicturesClear = true;
        holder.adapter.notifyDataSetChanged();
        holder.pager.setAdapter(holder.adapter);

        // Drop page listeners left over from a previous binding of this holder
        Field fMOnPageChangeListeners = holder.pager.getClass().getDeclaredField("mOnPageChangeListeners");
        // The field is private, so access has to be forced. Nulling it drops every page listener
        // on this pager, and addOnPageChangeListener then starts a fresh list.
        fMOnPageChangeListeners.setAccessible(true);
        fMOnPageChangeListeners.set(holder.pager, null);

        holder.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Example at density 2: thumbSize is 144px, so position 1 with offset 0.1 scrolls
                // to 158. Thumbnail 1, 14px away, scales to about 0.95, and thumbnails 0 and 2
                // drop to the 0.80 floor.
                final int thumbSize = Statics.dpToPx(context, 72);

                int fullScrollSize = (int) ((position + positionOffset) * thumbSize);

                holder.scroll.scrollTo(fullScrollSize, 0);

                for (int i = 0; i < holder.thumbnails.getChildCount(); i++)
                {
                    final View child = holder.thumbnails.getChildAt(i);

                    int childPosition = i * thumbSize;

                    float translation = Math.abs(childPosition - fullScrollSize);
                    float scale = 1 - ((translation / thumbSize) / 2);
                    scale = Math.max(scale, 0.80f);
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                // Saves the selected page so that a later bind can restore it.
                similarItem.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // Posted so that it runs after the row is laid out, when the strip can actually scroll.
        holder.scroll.post(new Runnable()
        {
            @SneakyThrows
            @Override
            public void run()
            {
                // Drop the scroll listener left over from a previous binding of this holder. The
                // observer belongs to the window, so the other rows' listeners stay.
                ViewTreeObserver vto = holder.scroll.getViewTreeObserver();
                if (holder.oldScrollListener != null)
                    vto.removeOnScrollChangedListener(holder.oldScrollListener);

                holder.scroll.scrollTo(similarItem.getScrollPosition(), 0);

                ViewTreeObserver.OnScrollChangedListener changedListener = new ViewTreeObserver.OnScrollChangedListener()
                {
                    // Keeps the last seen offset so that only real changes of this strip are
                    // saved, because the shared observer fires for every scroll in the window.
                    int oldScrollX = 0;

                    @Override
                    public void onScrollChanged()
                    {
                        int scrollX = holder.scroll.getScrollX();
                        if (oldScrollX != scrollX)
                        {
                            oldScrollX = scrollX;
                            similarItem.setScrollPosition(scrollX);
                        }
                    }
                };
                holder.scroll.getViewTreeObserver().addOnScrollChangedListener(changedListener);
                holder.oldScrollListener = changedListener;

                // The saved page is restored without animation, after the strip offset.
                holder.pager.setCurrentItem(similarItem.getCurrentItem(), false);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public boolean add(SimilarListItem object)
    {
        return items.add(object);
    }

    public SimilarListItem remove(int index)
    {
        return items.remove(index);
    }

    @Override
    public void onViewRecycled(ViewHolder holder)
    {
        // The position is negative when the holder no longer maps to an item, and that case is
        // skipped.
        final int position = holder.getAdapterPosition();
        if (position >= 0)
        {
            items.get(position).setBound(false);
            items.get(position).setNeedLoad(true);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row uses the same layout, so the type is a constant.
        return 1;
    }

    public List<SimilarListItem> getItems()
    {
        return items;
    }
}
