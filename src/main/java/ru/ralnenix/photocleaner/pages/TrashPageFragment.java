/*
 * Shows one photo of the current group as a swipeable card whose picture is decoded at reduced
 * size off the main thread. The fragment takes its photo from Statics.currentGroup by the page
 * index stored in its arguments, and uses the pager adapter's executor and handler to load the
 * picture and show it. A vertical swipe tints the background, fades in a tick or cross and tilts
 * the card, and once the card settles the adapter is told through onVerticalSwipe.
 */
package ru.ralnenix.photocleaner.pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ru.ralnenix.photocleaner.PhotoItem;
import ru.ralnenix.photocleaner.PhotoUtils;
import ru.ralnenix.photocleaner.R;
import ru.ralnenix.photocleaner.Statics;
import ru.ralnenix.photocleaner.swipebehavior.BelowFractionalClamp;
import ru.ralnenix.photocleaner.swipebehavior.PropertySideEffect;
import ru.ralnenix.photocleaner.swipebehavior.SettleOnTopAction;
import ru.ralnenix.photocleaner.swipebehavior.VerticalSwipeBehavior;

public class TrashPageFragment extends Fragment {

    /**
     * Decoded picture, kept on the fragment so a view built again reuses it instead of decoding
     * the file again; it stays null until the background load finishes.
     */
    Bitmap bitmap;
    TrashPagerAdapter adapter;
    private PhotoItem item;

    /**
     * The page index travels in the arguments so it survives recreation, but the adapter is only a
     * field and is lost when the system recreates the fragment.
     */
    public static TrashPageFragment newInstance(int page, TrashPagerAdapter adapter) {
        TrashPageFragment pageFragment = new TrashPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("num", page);
        pageFragment.adapter = adapter;
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments this falls back to index 1, not 0.
        item = Statics.currentGroup.get(getArguments() != null ? getArguments().getInt("num") : 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A page that the fragment manager restored has no adapter of its own: it takes its pager's.
        if (adapter == null) adapter = (TrashPagerAdapter) ((ViewPager) container).getAdapter();
        View view = inflater.inflate(R.layout.other_page, container, false);
        final ImageView picture = view.findViewById(R.id.picture);
        final ConstraintLayout drag = view.findViewById(R.id.drag);
        final CardView card = view.findViewById(R.id.card);
        final View background = view.findViewById(R.id.background);
        final ImageView cross = view.findViewById(R.id.cross);
        final ImageView tick = view.findViewById(R.id.tick);
        final ProgressBar loader = view.findViewById(R.id.loader);
        // A bitmap that is already decoded is shown at once, with no loader.
        if (bitmap != null) {
            loader.setVisibility(View.GONE);
            picture.setImageBitmap(bitmap);
            card.setVisibility(View.VISIBLE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(drag);
            // The card's aspect ratio is set from the bitmap, so a 4000x3000 picture gives
            // "4000:3000" and the card keeps the photo's shape.
            constraintSet.setDimensionRatio(R.id.card, bitmap.getWidth() + ":" + bitmap.getHeight());
            constraintSet.applyTo(drag);
        } else {
            adapter.bitmapLoader.submit(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs on the adapter's pool so large files don't block the UI
                    // thread.
                    TrashPageFragment.this.bitmap = PhotoUtils.lessResolution(item.getFile().getPath(), Statics.width, Statics.height);
                    // The handler was created in the adapter's constructor, so view updates run on
                    // that thread's looper and not on the pool thread.
                    adapter.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                            picture.setImageBitmap(bitmap);
                            card.setVisibility(View.VISIBLE);
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone(drag);
                            constraintSet.setDimensionRatio(R.id.card, bitmap.getWidth() + ":" + bitmap.getHeight());
                            constraintSet.applyTo(drag);
                        }
                    });
                }
            });
        }
        final VerticalSwipeBehavior swipeBehavior = VerticalSwipeBehavior.Companion.from(drag);
        swipeBehavior.setSettle(new SettleOnTopAction());
        swipeBehavior.setClamp(new BelowFractionalClamp(3, 3));
        swipeBehavior.setSideEffect(new PropertySideEffect() {
            @Override
            public void onDrag(View view, float v) {
                if (v < 0){
                    // The fill alpha is 511 times the drag value, capped at 64 and shifted into
                    // the top byte: v = -0.1 gives alpha 51 over green, and the cap is reached
                    // near |v| = 0.125.
                    background.setBackgroundColor(0x0000FF00 + ((int) (Math.min(511*-v, 64)) << 24));
                    // The tick is fully visible from v = -0.2 onward, as 0.2 times 5 is 1.
                    tick.setAlpha(-v*5);
                } else {
                    background.setBackgroundColor(0x00FF0000 + ((int) (Math.min(511*v, 64)) << 24));
                    cross.setAlpha(v*5);
                }
                // The card tilts 100 degrees per unit of drag, so v = 0.1 turns it 10 degrees
                // counterclockwise.
                drag.setRotation(-v*100);
            }
        });
        swipeBehavior.setListener(new VerticalSwipeBehavior.SwipeListener() {
            @Override
            public void onPreSettled(int i) {
            }

            @Override
            public void onPostSettled(int i) {
                // The adapter subclass decides what a settled swipe means for the page at index i.
                adapter.onVerticalSwipe(i);
            }
        });

        return view;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns null while the picture is still loading.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
