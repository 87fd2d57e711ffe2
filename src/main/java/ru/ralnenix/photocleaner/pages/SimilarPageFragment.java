/*
 * Shows one photo of a group of similar photos as a pager page with a checkbox, and keeps that
 * checkbox in step with the adapter's shared checkStates list. The bitmap is decoded on the
 * adapter's bitmapLoader executor, and the result is posted back to the view through the adapter's
 * handler. showSmallBitmap and showFullBitmap swap the page between a 1/8-size preview and the
 * full bitmap, and the resumed flag lets the most recent of the two calls win when their
 * background work overlaps. Tapping the card opens SimilarPhotoViewActivity with this position and
 * the check states, and publishes the group through Statics.currentGroup. Visibility hints add the
 * page to adapter.cachedFragments or remove it.
 */
package ru.ralnenix.photocleaner.pages;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ru.ralnenix.photocleaner.PhotoItem;
import ru.ralnenix.photocleaner.PhotoUtils;
import ru.ralnenix.photocleaner.R;
import ru.ralnenix.photocleaner.SimilarPhotoViewActivity;
import ru.ralnenix.photocleaner.Statics;

public class SimilarPageFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult, so the host activity can tell the viewer's
     * result apart from others.
     */
    private static final int PHOTO_VIEW_REQUEST_CODE = 1488;
    /**
     * Index of this page's photo, used in both adapter.similarStack and adapter.checkStates.
     */
    int position;
    private PhotoItem item;

    ImageView picture;
    CardView card;
    ProgressBar loader;
    CheckBox checkBox;
    TextView bestResult;
    CompoundButton.OnCheckedChangeListener checkBoxListener;

    SimilarPagerAdapter adapter;

    /**
     * Built by the first showSmallBitmap call and then reused by every later call without being
     * rebuilt.
     */
    public Bitmap smallBitmap;

    /**
     * Written on the loader thread and read on the main thread, and kept across view re-creation
     * because it lives on the fragment.
     */
    private Bitmap bitmap;

    /**
     * showFullBitmap sets this to true and showSmallBitmap sets it to false, and the pending
     * main-thread callbacks check it before touching the image.
     */
    boolean resumed;

    /**
     * The position is stored in the arguments bundle under "num", which the fragment manager
     * restores, while the adapter is only a plain field on this instance.
     */
    public static SimilarPageFragment newInstance(int position, SimilarPagerAdapter adapter) {
        SimilarPageFragment f = new SimilarPageFragment();

        Bundle args = new Bundle();
        args.putInt("num", position);
        f.adapter = adapter;
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, the position falls back to 1.
        position = getArguments() != null ? getArguments().getInt("num") : 1;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A page that the fragment manager restored has no adapter of its own: it takes its pager's,
        // and with its pager gone it has no view.
        if (adapter == null) {
            if (!(container instanceof ViewPager)) return null;
            adapter = (SimilarPagerAdapter) ((ViewPager) container).getAdapter();
        }
        item = adapter.similarStack.get(position);
        View view = inflater.inflate(R.layout.similar_page, container, false);
        picture = view.findViewById(R.id.picture);
        card = view.findViewById(R.id.card);
        loader = view.findViewById(R.id.loader);
        checkBox = view.findViewById(R.id.checkbox);
        bestResult = view.findViewById(R.id.best_result_text);

        // The new state is written into the shared list before the subclass is told, so
        // onCheckboxClick already sees the updated list.
        checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.checkStates.set(position, isChecked);
                adapter.onCheckboxClick(position, isChecked);
            }
        };
        // The listener is attached only when this posted task runs, so checkbox changes made
        // before then are not written to checkStates.
        checkBox.post(new Runnable() {
            @Override
            public void run() {
                checkBox.setOnCheckedChangeListener(checkBoxListener);
                // A bitmap that was decoded for an earlier view of this same fragment is shown
                // again without being decoded a second time.
                if(bitmap != null) {
                    loader.setVisibility(View.GONE);
                    picture.setImageBitmap(bitmap);
                    card.setVisibility(View.VISIBLE);
                } else {
                    // wait for layout so the picture size is known before decoding
                    picture.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.bitmapLoader.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // lessResolution gets the picture's width as its target, and
                                    // crop then cuts the result to the picture's width and height,
                                    // so decoding needs the layout pass that the inner post waits
                                    // for.
                                    bitmap = PhotoUtils.crop(
                                            PhotoUtils.lessResolution(
                                                    item.getFile().getPath(),
                                                    picture.getWidth()
                                            ), picture.getWidth(), picture.getHeight()
                                    );
                                    // adapter.handler is bound to the looper of the thread that
                                    // built the adapter, so these view changes run on that thread
                                    // and not on the loader.
                                    adapter.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loader.setVisibility(View.GONE);
                                            picture.setImageBitmap(bitmap);
                                            card.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the position and the check flags travel in the intent, while the group goes
                // through Statics.currentGroup, where SimilarPhotoViewPagerAdapter and its pages
                // read it.
                Intent intent = new Intent(getActivity(), SimilarPhotoViewActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("checkStates", adapter.getCheckStates());
                Statics.currentGroup = adapter.similarStack;
                // The activity starts the viewer, so the result comes to the activity's
                // onActivityResult and not to this fragment's.
                getActivity().startActivityForResult(intent, PHOTO_VIEW_REQUEST_CODE);
            }
        });
        return view;

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Replaces the full bitmap with a small (1/8 size) preview to save memory.
    public void showSmallBitmap() {
        // Cleared first, so the posted task applies the preview unless showFullBitmap runs before
        // it finishes.
        resumed = false;
        // The preview is made only once and then reused by the synchronous branch below.
        if (smallBitmap == null) {
            picture.post(new Runnable() {
                @Override
                public void run() {
                    adapter.bitmapLoader.submit(new Runnable() {
                        @Override
                        public void run() {
                            // When the full bitmap is still held it is scaled down, so a 1080x1440
                            // picture gives a 135x180 preview; otherwise the preview is decoded
                            // from the file at 1/8 of the width.
                            if (bitmap != null) {
                                smallBitmap = Bitmap.createScaledBitmap(bitmap, picture.getWidth() / 8, picture.getHeight() / 8, false);
                            } else {
                                smallBitmap = PhotoUtils.crop(
                                        PhotoUtils.lessResolution(
                                                item.getFile().getPath(),
                                                picture.getWidth() / 8
                                        ),
                                        picture.getWidth() / 8,
                                        picture.getHeight() / 8
                                );
                            }

                            adapter.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // showFullBitmap ran while the preview was being built, so the
                                    // full bitmap stays.
                                    if (resumed)
                                    {
                                        return;
                                    }
                                    // Dropping the reference releases the full bitmap, and
                                    // showFullBitmap then decodes it again.
                                    bitmap = null;
                                    loader.setVisibility(View.GONE);
                                    picture.setImageBitmap(smallBitmap);
                                    card.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // This runs synchronously on the calling thread, so no resumed check is needed here,
            // and the full bitmap is dropped straight away.
            bitmap = null;
            loader.setVisibility(View.GONE);
            picture.setImageBitmap(smallBitmap);
            card.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView returns null when a restored page has no pager, and then there are no views
        // to update.
        if (getView() == null) return;
        // Only page 0, which the adapter leaves unchecked by default, shows the best-result label.
        if(position > 0) {
            bestResult.setVisibility(View.INVISIBLE);
        } else {
            bestResult.setVisibility(View.VISIBLE);
        }

        // The listener is detached while the saved state is applied, so setChecked neither writes
        // back into checkStates nor calls onCheckboxClick.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(adapter.checkStates.get(position));
        checkBox.setOnCheckedChangeListener(checkBoxListener);
    }

    public void setChecked(boolean checked) {
    }

    // Restores the full-resolution bitmap, decoding it again if it was dropped.
    public void showFullBitmap() {
        // Set first, so a showSmallBitmap callback that is still pending skips swapping in the
        // preview.
        resumed = true;
        // A full bitmap that is still held is shown at once; one that showSmallBitmap dropped is
        // decoded again from the file.
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
        } else {
            picture.post(new Runnable() {
                @Override
                public void run() {
                    adapter.bitmapLoader.submit(new Runnable() {
                        @Override
                        public void run() {
                            bitmap = PhotoUtils.crop(
                                    PhotoUtils.lessResolution(
                                            item.getFile().getPath(),
                                            picture.getWidth()
                                    ), picture.getWidth(), picture.getHeight()
                            );
                            adapter.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // showSmallBitmap ran while the full bitmap was decoding, so the
                                    // preview stays.
                                    if (!resumed) {
                                        bitmap = null;
                                        return;
                                    }
                                    loader.setVisibility(View.GONE);
                                    picture.setImageBitmap(bitmap);
                                    card.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // adapter.cachedFragments holds the pages whose latest visibility hint was true, and
            // this method relies on adapter already being set.
            adapter.cachedFragments.add(this);
        } else {
            adapter.cachedFragments.remove(this);
        }
    }
}
