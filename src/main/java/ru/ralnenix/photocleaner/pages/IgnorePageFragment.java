/*
 * One pager page that shows a photo from Statics.currentGroup on a card that can be swiped
 * vertically. The adapter builds it through newInstance, and onCreate looks up the item by its
 * index. onCreateView decodes a reduced bitmap on the adapter's pool and posts the view update
 * through the adapter's handler. Dragging tints the background red, fades in the tick or the cross
 * depending on direction, and rotates the card; when the swipe settles, the adapter's
 * onVerticalSwipe receives the diff.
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

public class IgnorePageFragment extends Fragment {
    /**
     * Read from the shared list at the page index when onCreate runs.
     */
    private PhotoItem item;

    /**
     * Set directly by newInstance and not kept in the arguments, so it is null after the fragment
     * manager recreates the page.
     */
    IgnorePagerAdapter adapter;


    public IgnorePageFragment() {
        // Required empty public constructor
    }


    /**
     * Always returns null; the bitmap field is used only inside this fragment.
     */
    public Bitmap getBitmap() {
        return null;
    }

    /**
     * Written on a pool thread and read on the handler's thread. It outlives the view, so a
     * rebuilt view can show it without decoding again.
     */
    private Bitmap bitmap;

    public static IgnorePageFragment newInstance(int page, IgnorePagerAdapter adapter) {
        IgnorePageFragment pageFragment = new IgnorePageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("num", page);
        pageFragment.adapter = adapter;
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to index 1 when there are no arguments; newInstance always sets them.
        int pageNumber = 1;
        if (getArguments() != null)
            pageNumber = getArguments().getInt("num");
        // Uses the list as it stands now, so a deletePage beforehand changes which item an index
        // names.
        item = Statics.currentGroup.get(pageNumber);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A page that the fragment manager restored has no adapter of its own: it takes its pager's.
        if (adapter == null) adapter = (IgnorePagerAdapter) ((ViewPager) container).getAdapter();
        View view = inflater.inflate(R.layout.ignore_page, container, false);

        final ImageView picture = view.findViewById(R.id.picture);
        final ConstraintLayout drag = view.findViewById(R.id.drag);

        final CardView card = view.findViewById(R.id.card);
        final View background = view.findViewById(R.id.background);
        final ImageView cross = view.findViewById(R.id.cross);
        final ImageView tick = view.findViewById(R.id.tick);
        final ProgressBar loader = view.findViewById(R.id.loader);

        if (bitmap != null) {
            loader.setVisibility(View.GONE);
            picture.setImageBitmap(bitmap);
            card.setVisibility(View.VISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.clone(drag);
            // A width:height ratio makes the card match the image. Example: a 4000×3000 bitmap
            // gives "4000:3000".
            set.setDimensionRatio(R.id.card, bitmap.getWidth() + ":" + bitmap.getHeight());
            set.applyTo(drag);
        } else {
            // Decoding runs on the pool. The views are changed only in a task posted to the
            // adapter's handler, which runs on the thread the adapter was built on.
            adapter.bitmapLoader.submit(new Runnable() {
                @Override
                public void run() {
                    bitmap = PhotoUtils.lessResolution(item.getFile().getPath(), Statics.width, Statics.height);
                    adapter.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                            picture.setImageBitmap(bitmap);
                            card.setVisibility(View.VISIBLE);
                            ConstraintSet set = new ConstraintSet();
                            set.clone(drag);
                            set.setDimensionRatio(R.id.card, bitmap.getWidth() + ":" + bitmap.getHeight());
                            set.applyTo(drag);
                        }
                    });
                }
            });
        }

        VerticalSwipeBehavior behavior = VerticalSwipeBehavior.Companion.from(drag);
        behavior.setSettle(new SettleOnTopAction());
        behavior.setClamp(new BelowFractionalClamp(3F, 3F));
        behavior.setSideEffect(new PropertySideEffect() {
            @Override
            public void onDrag(View view, float translation) {
                if (translation < 0) {
                    // Alpha is min(|translation| × 511, 64), shifted into the top byte over pure
                    // red. Example: a translation of -0.1 gives alpha 51, and from about 0.126
                    // upward the alpha stays at 64.
                    background.setBackgroundColor(Math.min((int) (-translation * 511), 64) * 0x1000000 + 0xfF0000);
                    // Opacity grows by 5 per unit of translation, so it reaches 1 at -0.2.
                    tick.setAlpha(-translation * 80 / 16);
                } else {
                    background.setBackgroundColor(Math.min((int) (translation * 511), 64) * 0x1000000 + 0xfF0000);
                    cross.setAlpha(translation * 80 / 16);
                }
                // Rotates -100 degrees per unit of translation; 0.1 tilts the card by -10 degrees.
                drag.setRotation(-100 * translation);
            }
        });
        behavior.setListener(new VerticalSwipeBehavior.SwipeListener() {
            @Override
            public void onPreSettled(int diff) {
            }

            @Override
            public void onPostSettled(int diff) {
                // The diff goes unchanged to the subclass's onVerticalSwipe.
                adapter.onVerticalSwipe(diff);
            }
        });
        return view;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }
}
