/*
 * Shows the home screen of a photo cleaner: a drawer menu and cards for all photos, similar shots,
 * byte-identical duplicates, screenshots and trash. doRadar scans the device image store on a
 * background thread, fills shared lists in Statics and posts card updates back to the main thread
 * through handler in two rounds, with the slow duplicate search last. Card taps copy the chosen
 * list into Statics.currentStacks or Statics.currentGroup before starting a viewer activity, so
 * those screens read results from shared static state rather than intent extras. onResume recounts
 * the cards from the same static lists, so changes made in other screens show on return.
 */
package ru.ralnenix.photocleaner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.ralnenix.photocleaner.base.BaseActivity;
import ru.ralnenix.photocleaner.tools.Analytic;
import ru.ralnenix.photocleaner.tools.UserConfig;
import ru.ralnenix.photocleaner.utils.BundleMaker;

public class MainActivity extends BaseActivity {

    /**
     * Receives the scan totals (similar and duplicate stack counts, photo, trash, group and
     * screenshot counts) as each becomes known.
     */
    private UserConfig userConfig = new UserConfig();


    TextView otherCount;
    TextView similarCount;
    TextView trashCount;
    TextView detectedText;
    TextView description;

    ImageView similarBackground;
    ImageView otherBackground;
    ImageView trashBackground;
    ImageView duplicatesBackground;
    ImageView screenshotsBackground;

    ProgressBar duplicatesProgress;
    ProgressBar otherProgress;
    ProgressBar screenshotsProgress;
    ProgressBar similarProgress;
    ProgressBar trashProgress;

    TextView duplicatesCount;


    /**
     * Created in onCreate on the main thread, so Runnables posted from the scan thread and the
     * Timer thread run on the UI thread, where views may be touched.
     */
    Handler handler;

    TextView screenshotsCount;
    ConstraintLayout cards;
    ProgressBar loader;

    DrawerLayout drawerLayout;
    Flow flow;
    /**
     * Set when a scan starts and cleared only by the last UI post of the scan thread, so a second
     * doRadar call made while a scan runs does nothing.
     */
    boolean radarActive = false;

    BufferedWriter writer;
    /**
     * In-memory scan log filled by writeLog. Its methods are synchronized, which matters because
     * writeLog runs on the scan thread.
     */
    StringBuilder builder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate and setContentView, so the layout inflates
        // with strings in the chosen language.
        Utils.setLocale(this);
        super.onCreate(savedInstanceState);
        FirebaseUtils.increment("mainPageLoads");

        setContentView(R.layout.activity_main);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FirebaseUtils.increment("leftMenuOpens");
                Analytic.log("Menu Open", new BundleMaker().addBoolean("Menu", true).make());
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Analytic.log("Menu Open", new BundleMaker().addBoolean("Menu", false).make());
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        actionBarDrawerToggle.syncState();

        cards = findViewById(R.id.cards);
        description = findViewById(R.id.description_text);


        flow = findViewById(R.id.flow);
        otherBackground = findViewById(R.id.other_image);
        otherCount = findViewById(R.id.other_count);
        otherProgress = findViewById(R.id.other_progress);


        trashBackground = findViewById(R.id.trash_image);
        trashCount = findViewById(R.id.trash_count);
        trashProgress = findViewById(R.id.trash_progress);

        similarBackground = findViewById(R.id.similar_image);
        similarCount = findViewById(R.id.similar_count);
        similarProgress = findViewById(R.id.similar_progress);

        duplicatesBackground = findViewById(R.id.duplicates_image);
        duplicatesCount = findViewById(R.id.duplicates_count);
        duplicatesProgress = findViewById(R.id.duplicates_progress);

        screenshotsBackground = findViewById(R.id.screenshots_image);
        screenshotsCount = findViewById(R.id.screenshots_count);
        screenshotsProgress = findViewById(R.id.screenshots_progress);

        loader = findViewById(R.id.loader);
        detectedText = findViewById(R.id.detected_text);

        handler = new Handler();

        // Works out the screen-dependent sizes the scan uses: thumbnails are cut to Statics.width
        // / Statics.radarCols, and the Flow wraps after that many cards per row.
        Statics.calculateSizes(this);
        flow.setMaxElementsWrap(Statics.radarCols);

        // Both lists must be loaded before doRadar: getLastImage skips paths they contain, and the
        // scan reads the first trash group for the trash card preview.
        Statics.readIgnoreList(getApplicationContext());
        Statics.readTrashList(getApplicationContext());
        doRadar();
    }

    /**
     * Opens the Other activity without setting any shared list. That screen presumably uses
     * Statics.groups, which the scan fills with photos grouped by month.
     */
    public void onOtherClick(View view) {
        Intent intent = new Intent(this, OtherActivity.class);
        startActivity(intent);
        Analytic.log("Folder Open", new BundleMaker().addString("Folder","Other").make());
    }

    public void onSimilarClick(View view) {
        // The viewer gets its data through this static field, so the field must be assigned before
        // startActivity.
        Statics.currentStacks = Statics.realSimilarStacks;
        Intent intent = new Intent(this, SimilarActivity.class);
        startActivity(intent);
        Analytic.log("Folder Open", new BundleMaker().addString("Folder","Similar").make());
    }


    public void onRadarClick(View view) {
        Analytic.log("Fotoradar Click", new BundleMaker().addDate("TimeRadarOpen").make());
        FirebaseUtils.increment("radarClicks");
        // A radar tap opens the first non-empty category in a fixed order: similar, then
        // duplicates, then screenshots. Only when all three are empty does it start a new scan.
        if (Statics.realSimilarStacks.size()>0) onSimilarClick(view);
        else if (Statics.duplicateStacks.size()>0) onDuplicatesClick(view);
        else if (Statics.screenshots.size()>0) onScreenshotsClick(view);
        else doRadar();
    }

    public void doRadar() {
        // Re-entry guard: without it, two scan threads would clear and refill the same static
        // lists at the same time.
        if (radarActive) return;
        detectedText.setText(getString(R.string.scanning));
        description.setVisibility(View.VISIBLE);
        cards.setVisibility(View.GONE);
        radarActive = true;
        description.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        // After a fixed 2000 ms the loader is hidden and the cards are shown whether or not the
        // scan has finished. Cards that are still loading keep their own progress spinners.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);
                        description.setVisibility(View.GONE);
                        cards.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 2000);
        duplicatesProgress.setVisibility(View.VISIBLE);
        similarProgress.setVisibility(View.VISIBLE);
        screenshotsProgress.setVisibility(View.VISIBLE);
        otherProgress.setVisibility(View.VISIBLE);
        trashProgress.setVisibility(View.VISIBLE);
        // All MediaStore queries, file reads and bitmap decoding happen on this thread. Every view
        // change is posted to handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element arrays let the anonymous Runnables below read values that are set
                // after they are built, because a captured local must be effectively final.
                final int[] fullTrashSize = new int[1];
                final Bitmap otherBitmap = PhotoUtils.lessResolution(getLastImage(), Statics.width / Statics.radarCols);
                final Bitmap[] trashBitmap = new Bitmap[1];
                try {
                    // The trash preview comes from the first file of the first trash group. With
                    // an empty trash list, get(0) throws, the catch leaves trashBitmap[0] null,
                    // and the trash card shows no image.
                    trashBitmap[0] = PhotoUtils.lessResolution(Statics.trashList.get(0).get(0).getFile().getPath(), Statics.width / Statics.radarCols);
                    Statics.trashList.get(0).setPreview(trashBitmap[0]);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        otherBackground.setImageBitmap(otherBitmap);
                        trashBackground.setImageBitmap(trashBitmap[0]);
                    }
                });
                writeLog("getting all images from MediaProvider");
                // Returns existing files newest first. That order is the input to
                // makeSimilarStacks, which only compares neighbours.
                ArrayList<PhotoItem> paths = getImagesPath();
                writeLog("building similar photos lists");
                Statics.similarPaths = PhotoUtils.makeSimilarStacks(paths);


                writeLog("making PhotoItems from images");
                PhotoItem[] allPhotos = PhotoUtils.makePhotoItems(paths);
                // The shared lists are emptied before they are rebuilt, so a rescan does not keep
                // stale stacks. Until reassignment, any screen that reads them sees them empty.
                Statics.groups.clear();
                Statics.realSimilarStacks.clear();
                Statics.screenshots = new PhotoGroup();
                Statics.duplicateStacks.clear();

                writeLog("making Other");
                // Month groups are built with thumbnails sized for Statics.otherCols columns
                // rather than the radar column count.
                Statics.groups = PhotoUtils.groupByMonth(allPhotos, Statics.width / Statics.otherCols);
                // The last month group gets the same bitmap shown on the Other card. onResume
                // reads it back from there. With no photos there is no group.
                if (!Statics.groups.isEmpty())
                    Statics.groups.get(Statics.groups.size() - 1).setPreview(otherBitmap);


                writeLog("making Similar");
                Statics.realSimilarStacks = makeSimilarStacks(allPhotos);

                writeLog("making Screenshots");
                // Screenshots are found before the duplicate search because they only need a path
                // check. Their count and preview can then go out in the first UI update.
                userConfig.setSimilars(Statics.realSimilarStacks.size());
                Statics.screenshots = makeScreenshots(allPhotos);

                writeLog("loading similar preview");
                Bitmap similarBitmap = null;
                for (PhotoGroup photoGroup : Statics.trashList) {
                    // The trash card shows the total number of photos across all trash groups, not
                    // the number of groups.
                    fullTrashSize[0] += photoGroup.size();
                }
                final int similarStacks = Statics.realSimilarStacks.size();
                // Only the first stack with more than one photo gets a full-width preview, and
                // needNeedPreview is cleared so that preview is not loaded a second time later.
                for (PhotoGroup photoGroup : Statics.realSimilarStacks) {
                    if (photoGroup.size() > 1) {
                        similarBitmap = PhotoUtils.lessResolution(photoGroup.get(0).getFile().getPath(), Statics.width);
                        photoGroup.setPreview(similarBitmap);
                        photoGroup.setNeedPreview(false);
                        break;
                    }
                }
                // Starts at minus the number of stacks so that one photo per stack counts as the
                // keeper. Example: similar stacks of 3 and 2 photos give -2 + 5 = 3 extra copies,
                // then the screenshot count is added. Duplicate stacks were cleared above and are
                // not rebuilt until later, so they add nothing here.
                int detectedCount = -Statics.realSimilarStacks.size() - Statics.duplicateStacks.size();
                for (PhotoGroup group : Statics.realSimilarStacks)
                    detectedCount += group.size();
                for (PhotoGroup group : Statics.duplicateStacks)
                    detectedCount += group.size();
                detectedCount += Statics.screenshots.size();
                writeLog("updating UI 1");
                final Bitmap finalSimilarBitmap = similarBitmap;
                final int finalDetectedCount = detectedCount;
                // First UI round: fills the Other, Trash, Similar and Screenshots cards and the
                // detected total while the duplicate search continues on this thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        similarBackground.setImageBitmap(finalSimilarBitmap);
                        screenshotsBackground.setImageBitmap(Statics.screenshots.getPreview());
                        otherCount.setText("" + allPhotos.length);
                        otherCount.setVisibility(View.VISIBLE);
                        otherProgress.setVisibility(View.INVISIBLE);
                        trashCount.setText("" + fullTrashSize[0]);
                        trashCount.setVisibility(View.VISIBLE);
                        trashProgress.setVisibility(View.INVISIBLE);
                        similarCount.setText("" + similarStacks);
                        similarCount.setVisibility(View.VISIBLE);
                        similarProgress.setVisibility(View.INVISIBLE);
                        detectedText.setText(String.format(getString(R.string.detected_count), finalDetectedCount));
                        screenshotsCount.setText("" + Statics.screenshots.size());
                        screenshotsCount.setVisibility(View.VISIBLE);
                        screenshotsProgress.setVisibility(View.INVISIBLE);
                    }
                });

                writeLog("making Duplicates");
                // This is the slowest step, since it compares file contents byte by byte, which is
                // why it runs after the first UI update.
                Statics.duplicateStacks = makeDuplicateStacks(allPhotos);
                userConfig.setDuplicatesGroup(Statics.duplicateStacks.size());

                final int duplicatesStacks = Statics.duplicateStacks.size();
                writeLog("loading duplicates preview");
                Bitmap duplicatesBitmap = null;
                for (PhotoGroup photoGroup : Statics.duplicateStacks) {
                    if (photoGroup.size() > 1) {
                        duplicatesBitmap = PhotoUtils.lessResolution(photoGroup.get(0).getFile().getPath(), Statics.width);
                        photoGroup.setPreview(duplicatesBitmap);
                        photoGroup.setNeedPreview(false);
                        break;
                    }
                }

                writeLog("updating UI 2");
                final Bitmap finalDuplicatesBitmap = duplicatesBitmap;
                // Second and last UI round. radarActive is reset here on the main thread, so a new
                // scan can start only after the duplicates card is filled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        duplicatesBackground.setImageBitmap(finalDuplicatesBitmap);
                        duplicatesCount.setText("" + duplicatesStacks);
                        duplicatesCount.setVisibility(View.VISIBLE);
                        duplicatesProgress.setVisibility(View.INVISIBLE);
                        radarActive = false;
                    }
                });
                writeLog("saving log");
            }

        }).start();
    }

    public void writeLog(String msg) {
        // Prefixes each entry with a 12-hour wall-clock time ("hh", without AM/PM). Entries are
        // only added to builder in memory.
        builder.append(new SimpleDateFormat("hh:mm:ss ", Locale.getDefault()).format(new Date()));
        builder.append(msg);
        builder.append("\n");
    }


    public ArrayList<PhotoItem> getImagesPath() {

        ArrayList<PhotoItem> photoItems = new ArrayList<>();
        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {android.provider.MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DATE_TAKEN};
        // Rows come back sorted by DATE_TAKEN ascending.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN);
        int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int columnIndexTaken = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
        while (cursor.moveToNext()) {
            String path = cursor.getString(columnIndexData);
            long date = cursor.getLong(columnIndexTaken);
            File currentFile = new File(path);
            // Inserting at index 0 reverses the ascending cursor order, so the list ends up newest
            // first. Rows whose file no longer exists on disk are skipped.
            if (currentFile.exists()) photoItems.add(0, new PhotoItem(path, date));
        }
        cursor.close();

        return photoItems;
    }

    /**
     * The newest image by DATE_TAKEN is the last row. The loop walks backwards past ignored and
     * trashed paths; null when no image is left.
     */
    public String getLastImage() {
        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {android.provider.MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN);
        int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = cursor.moveToLast() ? cursor.getString(columnIndexData) : null;
        while (path != null && (Statics.isIgnored(path) || Statics.isTrashed(path))) {
            path = cursor.moveToPrevious() ? cursor.getString(columnIndexData) : null;
        }
        cursor.close();
        return path;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sizes and the Flow wrap count are recalculated only when the orientation is landscape or
        // portrait. Other values, such as undefined, leave the layout as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Statics.calculateSizes(this);
            flow.setMaxElementsWrap(Statics.radarCols);
        }
        super.onConfigurationChanged(newConfig);
    }

    public void onIgnoreClick(MenuItem item) {
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, IgnoreListActivity.class));
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","ignorlist").make());
    }

    public void onTrashClick(View view) {
        startActivity(new Intent(this, TrashListActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every count is rebuilt from the static lists, because the trash, ignore and viewer
        // screens may have changed them while this activity was paused.
        int trashCount = 0;
        for (PhotoGroup group : Statics.trashList)
            trashCount += group.size();
        int photosCount = 0;
        for (PhotoGroup group : Statics.groups)
            photosCount += group.size();
        otherCount.setText("" + photosCount);
        this.trashCount.setText("" + trashCount);
        userConfig.setAllPhotos(photosCount);
        userConfig.setTrashPhotos(trashCount);
        userConfig.setOtherGroups(Statics.groups.size());
        userConfig.setScreenshots(Statics.screenshots.size());
        // With no month groups the index is -1 and get throws. The catch then leaves the previous
        // Other image in place.
        try {
            otherBackground.setImageBitmap(Statics.groups.get(Statics.groups.size() - 1).getPreview());
        } catch (Exception e) {
        }
        try {
            // When the trash list is empty, the catch clears the image. With groups present, a
            // thrown exception leaves the old image.
            trashBackground.setImageBitmap(Statics.trashList.get(0).getPreview());
        } catch (Exception e) {
            if (Statics.trashList.size() == 0) trashBackground.setImageBitmap(null);
        }
        Bitmap firstSimilar = null;
        // Only stacks with more than one photo are counted or used for a preview. A viewer screen
        // may have shrunk a stack to one photo, and that stack then no longer counts.
        for (PhotoGroup group : Statics.realSimilarStacks) {
            if (group.size() > 1) {
                firstSimilar = group.getPreview();
                break;
            }
        }
        int stackCount = 0;
        for (PhotoGroup group : Statics.realSimilarStacks) {
            if (group.size() > 1) stackCount++;
        }
        Bitmap firstDuplicate = null;
        for (PhotoGroup group : Statics.duplicateStacks) {
            if (group.size() > 1) {
                firstDuplicate = group.getPreview();
                break;
            }
        }
        int duplicateStackCount = 0;
        for (PhotoGroup group : Statics.duplicateStacks) {
            if (group.size() > 1) duplicateStackCount++;
        }
        similarCount.setText("" + stackCount);
        similarBackground.setImageBitmap(firstSimilar);
        duplicatesCount.setText("" + duplicateStackCount);
        duplicatesBackground.setImageBitmap(firstDuplicate);
        screenshotsBackground.setImageBitmap(Statics.screenshots.getPreview());
    }

    public void onDuplicatesClick(View view) {
        // Shares the same list object with the viewer, so changes it makes to the stacks are seen
        // here in onResume.
        Statics.currentStacks = Statics.duplicateStacks;
        startActivity(new Intent(this, DuplicatesActivity.class));
        Analytic.log("Folder Open", new BundleMaker().addString("Folder","Duplicates").make());
    }

    /**
     * Groups runs of neighbours where each photo is similar to the one before it, not to the first
     * of the run. Order matters, and no photos give no stacks.
     * Example: A~B, B≁C, C~D, D~E gives [A,B] and [C,D,E]. Runs of one are dropped.
     */
    ArrayList<PhotoGroup> makeSimilarStacks(PhotoItem[] photoItems) {
        ArrayList<PhotoGroup> stacks = new ArrayList<>();
        if (photoItems.length == 0) return stacks;
        PhotoGroup currentStack = new PhotoGroup();
        currentStack.add(photoItems[0]);
        for (int i = 1; i < photoItems.length; i++) {
            if (!photoItems[i - 1].isSimilar(photoItems[i])) {
                if (currentStack.size() > 1) stacks.add(currentStack);
                currentStack = new PhotoGroup();
            }
            currentStack.add(photoItems[i]);
        }
        if (currentStack.size() > 1) stacks.add(currentStack);
        return stacks;
    }

    /**
     * Greedy grouping: each photo is compared only with the first photo of each existing group and
     * joins the first group that matches, otherwise it starts a new group. Example: files A, B, C
     * where B matches A and C matches nothing give [A,B] and [C], and [C] is then dropped.
     */
    private ArrayList<PhotoGroup> makeDuplicateStacks(PhotoItem[] photoItems) {
        ArrayList<PhotoGroup> result = new ArrayList<>();
        Log.d("stacks", "starting right now");
        for (int i = 0; i < photoItems.length; i++) {
            PhotoItem photoItem = photoItems[i];
            if (i % 20 == 0)
                Log.d("stacks", i + " out of " + photoItems.length);
            boolean added = false;
            for (int j = 0; j < result.size(); j++) {
                PhotoGroup photoGroup = result.get(j);
                PhotoItem example = photoGroup.get(0);
                // The cheap file-length check runs first, so the byte comparison is only made for
                // files of equal size.
                if (example.getLength() == photoItem.getLength())
                    if (Utils.fastCompareByByte(example, photoItem)) {
                        photoGroup.add(photoItem);
                        added = true;
                    }
                // Stops at the first matching group, so a photo never joins two groups.
                if (added) {
                    break;
                }
            }
            if (!added) {
                PhotoGroup photoGroup = new PhotoGroup();
                photoGroup.add(photoItem);
                result.add(photoGroup);
            }
        }
        Log.d("stacks", "multi-thread done");
        // Drops each item's cached data once comparing is done, to free the memory the byte
        // compares used.
        for (PhotoGroup group : result)
            for (PhotoItem photoItem : group.getItems())
                photoItem.setCache(null);
        // Removes single-photo groups in place. The i-- keeps the index on the element that
        // shifted into the removed slot, which would otherwise be skipped.
        for (int i = 0; i < result.size(); i++)
            if (result.get(i).size() < 2) {
                result.remove(i);
                i--;
            }
        Log.d("stacks", "final stacks count: " + result.size());
        Log.d("stacks", "read requested times " + Utils.readRequested);
        Log.d("stacks", "total MB read " + (Utils.fullRead / 1024 / 1024));
        // Adds up the on-disk size of every file in the remaining groups for the log only. Nothing
        // else uses the value.
        long totalBytes = 0;
        for (PhotoGroup group : result)
            for (PhotoItem item : group.getItems())
                totalBytes += item.getFile().length();
        Log.d("stacks", "total duplicates MB size " + (totalBytes / 1024 / 1024));
        return result;
    }

    private PhotoGroup makeScreenshots(PhotoItem[] photoItems) {
        PhotoGroup group = new PhotoGroup();
        for (PhotoItem item : photoItems) {
            // The match is a case-insensitive substring test on the full path, so a folder name
            // containing "screenshot" or "screencapture" also counts.
            String lowercasePath = item.getFile().getPath().toLowerCase();
            if (lowercasePath.contains("screenshot") || lowercasePath.contains("screencapture")) {
                group.add(item);
                // The preview is decoded only once, from the first matching photo in the input
                // order, which is newest first.
                if (!group.hasPreview())
                    group.setPreview(PhotoUtils.lessResolution(item.getFile().getPath(), Statics.width / Statics.radarCols));
            }
        }
        return group;
    }

    public void onScreenshotsClick(View view) {
        // ScreenshotsPhotoViewActivity reads this static field, so it must be set before
        // startActivity.
        Statics.currentGroup = Statics.screenshots;
        startActivity(new Intent(this, ScreenshotsPhotoViewActivity.class));
        Analytic.log("Folder Open", new BundleMaker().addString("Folder","Screenshots").make());
    }

    public void setLocale(Activity activity, String languageCode) {
        Locale locale = new Locale(languageCode);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void onLanguagesClick(MenuItem item) {
        FirebaseUtils.increment("leftMenuLanguageClicks");
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, LanguagesActivity.class));
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","language").make());
    }

    public void onShareClick(MenuItem item) {
        FirebaseUtils.increment("leftMenuShareClicks");
        // Any failure while building or starting the share chooser is swallowed, so the analytics
        // event below is still logged.
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "My application name");
            String sAux = "\nLet me recommend you this application\n\n";
            sAux = sAux + "https://play.google.com/store/apps/details?id=" + "ru.ralnenix.photocleaner" + "\n\n";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "choose one"));
        } catch (Exception e) {
        }
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","share").make());
    }

    public void onRateClick(MenuItem item) {
        FirebaseUtils.increment("leftMenuRateClicks");
        final String appPackageName = getPackageName();
        try {
            // Tries the store app's market: scheme first. If no app handles it, startActivity
            // throws ActivityNotFoundException and the same page opens as a web address instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","rating").make());
    }

    /**
     * Starts whatever app handles the URL. Nothing checks for a handler, so startActivity throws
     * if none exists.
     */
    public void viewUrl(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        startActivity(myIntent);
    }

    public void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the choice of handlers to apps that accept
        // the mailto scheme.
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        // Without this check, startActivity would throw ActivityNotFoundException on a device with
        // no mail app. In that case the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void onSupportClick(MenuItem item) {
        FirebaseUtils.increment("leftMenuSupportClicks");
        composeEmail(new String[]{"feedback@mail.example"}, "");
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","Feedback").make());
    }

    public void onPolicyClick(MenuItem item) {
        FirebaseUtils.increment("leftMenuPolicyClicks");
        viewUrl("http://info-pages.example/page13786506.html");
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","Policy").make());
    }

    public void onAboutClick(MenuItem item) {
        FirebaseUtils.increment("leftMenuAboutClicks");
        viewUrl("http://info-pages.example/page13786839.html");
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","about").make());
    }

    public void onFaqClick(MenuItem item) {
        FirebaseUtils.increment("leftMenuFaqClicks");
        viewUrl("http://info-pages.example/page13786644.html");
        Analytic.log("Menu Open", new BundleMaker().addString("menu item","FAQ").make());
    }
}
