/*
 * Full-screen page for one photo of the current group in the photo viewer. The page reads its
 * photo from Statics.currentGroup, which has to be set before the page is created, as
 * SimilarPageFragment's card click does. The bitmap is decoded on the adapter's executor and
 * posted back through its handler, and the card's aspect ratio is then set to match the decoded
 * bitmap. The checkbox reads and writes adapter.checkStates, the list that was handed to the pager
 * adapter. showSmallBitmap and showFullBitmap swap between a 1/8-size preview and the full bitmap.
 */
package ru.ralnenix.photocleaner.pages;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ru.ralnenix.photocleaner.PhotoItem;
import ru.ralnenix.photocleaner.PhotoUtils;
import ru.ralnenix.photocleaner.R;
import ru.ralnenix.photocleaner.Statics;

public class SimilarPhotoViewPageFragment extends Fragment {
    int position;
    private PhotoItem item;

    ImageView picture;
    View card;
    ProgressBar loader;
    CheckBox checkBox;
    CompoundButton.OnCheckedChangeListener checkBoxListener;

    SimilarPhotoViewPagerAdapter adapter;

    public Bitmap smallBitmap;

    /**
     * Written on a loader thread and read on the main thread.
     */
    private Bitmap bitmap;

    boolean resumed;

    public static SimilarPhotoViewPageFragment newInstance(int position, SimilarPhotoViewPagerAdapter adapter) {
        SimilarPhotoViewPageFragment f = new SimilarPhotoViewPageFragment();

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
        // The item is looked up once, at creation time, from the static group rather than from the
        // adapter.
        item = Statics.currentGroup.get(position);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A page that the fragment manager restored has no adapter of its own: it takes its pager's.
        if (adapter == null) adapter = (SimilarPhotoViewPagerAdapter) ((ViewPager) container).getAdapter();
        View view = inflater.inflate(R.layout.similar_photoview_page, container, false);
        picture = view.findViewById(R.id.picture);
        card = view.findViewById(R.id.card);
        loader = view.findViewById(R.id.loader);
        checkBox = view.findViewById(R.id.checkbox);
        ConstraintLayout drag = view.findViewById(R.id.drag);
        TextView bestResult = view.findViewById(R.id.best_result_text);
        // Only the photo at index 0 shows the best-result label.
        if(position > 0) {
            bestResult.setVisibility(View.INVISIBLE);
        } else {
            bestResult.setVisibility(View.VISIBLE);
        }
        Log.d("checkbox", "checked " + position + " " + checkBox.isChecked());


        checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The shared list is updated before the subclass is told, so onCheckboxClick sees
                // the new value.
                adapter.checkStates.set(position, isChecked);
                adapter.onCheckboxClick(position, isChecked);
            }
        };
        checkBox.post(new Runnable() {
            @Override
            public void run() {
                // The saved state is applied before the listener is attached, so restoring it does
                // not count as a click.
                checkBox.setChecked(adapter.checkStates.get(position));
                checkBox.setOnCheckedChangeListener(checkBoxListener);
                if (bitmap != null) {
                    loader.setVisibility(View.GONE);
                    picture.setImageBitmap(bitmap);
                    card.setVisibility(View.VISIBLE);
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
                                    // The view changes are posted to adapter.handler so they run
                                    // on that handler's thread and not on the decoding thread.
                                    adapter.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loader.setVisibility(View.GONE);
                                            picture.setImageBitmap(bitmap);
                                            card.setVisibility(View.VISIBLE);
                                            // match the card's aspect ratio to the loaded bitmap
                                            ConstraintSet cs = new ConstraintSet();
                                            // The current constraints of the drag layout are
                                            // cloned and only the card's ratio is changed, given
                                            // as "width:height", so a 1080x810 bitmap gives
                                            // "1080:810".
                                            cs.clone(drag);
                                            cs.setDimensionRatio(R.id.card, bitmap.getWidth() +
                                                    ":" + bitmap.getHeight());
                                            cs.applyTo(drag);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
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

    public void showSmallBitmap() {
        resumed = false;
        // This branch scales the preview from the full bitmap held in memory, with no fallback
        // that decodes it from the file.
        if (smallBitmap == null) {
            picture.post(new Runnable() {
                @Override
                public void run() {
                    adapter.bitmapLoader.submit(new Runnable() {
                        @Override
                        public void run() {
                            smallBitmap = Bitmap.createScaledBitmap(
                                    bitmap, picture.getWidth() / 8, picture.getHeight() / 8, false
                            );
                            adapter.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // showFullBitmap ran in the meantime, so the full bitmap stays.
                                    if(resumed) return;
                                    // Dropping the reference releases the full bitmap, and
                                    // showFullBitmap then decodes it again.
                                    bitmap = null;
                                    picture.setImageBitmap(smallBitmap);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // The preview is reused synchronously, and the full bitmap is dropped at once.
            bitmap = null;
            picture.setImageBitmap(smallBitmap);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setChecked(boolean checked) {
    }

    public void showFullBitmap() {
        // Set first, so a showSmallBitmap callback that is still pending skips swapping in the
        // preview.
        resumed = true;
        // A full bitmap that is still held is shown at once; one that was dropped is decoded again
        // from the file.
        if (bitmap != null) {
            picture.setImageBitmap(bitmap);
        } else {
            picture.post(new Runnable() {
                @Override
                public void run() {
                    adapter.bitmapLoader.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The decode uses the same lessResolution-then-crop steps as the first
                            // load, sized to the picture's current width and height.
                            bitmap = PhotoUtils.crop(
                                    PhotoUtils.lessResolution(
                                            item.getFile().getPath(),
                                            picture.getWidth()
                                    ), picture.getWidth(), picture.getHeight()
                            );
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
}
