/*
 * Runs Robolectric tests of the main screen against sample photos in a temporary folder. The tests
 * cover the counts each card shows after a scan, where the radar button leads, the saved trash and
 * ignore lists, the drawer's intents, the language switch and the usage counter. setUp builds the
 * sample before each test. Each test then starts a fresh MainActivity through Photos.start() and
 * reads its views.
 */
package ru.ralnenix.photocleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Photos is built on the temporary folder, and the tests add files and resolve file names
     * through it.
     */
    Photos photos;

    @Before
    public void setUp() throws Exception {
        photos = new Photos(temp.getRoot()).sample();
    }

    @Test
    public void scanShowsEachCardsCount() {
        MainActivity activity = Photos.start();
        // The sample gives seven photos in the month list, one each among the similar, duplicate
        // and screenshot cards, and an empty trash. The header reads 3.
        assertEquals("7", activity.otherCount.getText().toString());
        assertEquals("1", activity.similarCount.getText().toString());
        assertEquals("1", activity.duplicatesCount.getText().toString());
        assertEquals("1", activity.screenshotsCount.getText().toString());
        assertEquals("0", activity.trashCount.getText().toString());
        assertEquals("3 photos to clean up", activity.detectedText.getText().toString());
    }

    @Test
    public void radarOpensSimilarFirst() {
        MainActivity activity = Photos.start();
        // Since the sample holds similar photos, the radar button starts SimilarActivity.
        activity.findViewById(R.id.radar).performClick();
        assertEquals(SimilarActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void radarScansAgainWhenNothingIsFound() throws Exception {
        // The folder is emptied first, so the first scan finds nothing.
        for (File file : temp.getRoot().listFiles()) file.delete();
        assertEquals("0", Photos.start().otherCount.getText().toString());
        photos.add("a.png", 0x102030, "2024-05-01T10:00:00");
        MainActivity activity = Photos.start();
        assertEquals("1", activity.otherCount.getText().toString());
        photos.add("b.png", 0x203040, "2024-05-02T10:00:00");
        // With b.png added after the scan, the click starts no activity. After waiting for the
        // scan, the month count includes the new file.
        activity.findViewById(R.id.radar).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Photos.waitForScan(activity);
        assertEquals("2", activity.otherCount.getText().toString());
    }

    @Test
    public void savedListsAreReadBackAndLeftOutOfTheScan() throws Exception {
        Photos.start();
        // old.png is saved as trash and Screenshot_1.png as ignored. The in-memory lists are then
        // reset, so the next start has to read both back from storage.
        PhotoGroup trashed = new PhotoGroup();
        trashed.add(new PhotoItem(photos.file("old.png"), -1));
        Statics.trashList = new ArrayList<>(Arrays.asList(trashed));
        Statics.updateTrashList(RuntimeEnvironment.getApplication());
        PhotoGroup kept = new PhotoGroup();
        kept.add(new PhotoItem(photos.file("Screenshot_1.png"), -1));
        Statics.ignoreList = new ArrayList<>(Arrays.asList(kept));
        Statics.updateIgnoreList(RuntimeEnvironment.getApplication());
        Statics.trashList = new ArrayList<>();
        Statics.ignoreList = new ArrayList<>();

        MainActivity activity = Photos.start();
        // Both files leave the month list, 7 - 2 = 5. The trashed one shows in the trash count,
        // and the ignored screenshot no longer counts as a screenshot.
        assertEquals("5", activity.otherCount.getText().toString());
        assertEquals("1", activity.trashCount.getText().toString());
        assertEquals("0", activity.screenshotsCount.getText().toString());
        assertTrue(Statics.isIgnored(photos.file("Screenshot_1.png").getPath()));
    }

    @Test
    public void drawerItemsStartTheirIntents() {
        MainActivity activity = Photos.start();
        // Share goes through a chooser that wraps the real intent, whose text carries the app's
        // package id.
        activity.onShareClick(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=ru.ralnenix.photocleaner"));

        // A handler is registered for the view intent before checkActivities is turned on, so the
        // start resolves. The check is turned off again for the following items.
        handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.ralnenix.photocleaner")));
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.onRateClick(null);
        assertEquals("https://play.google.com/store/apps/details?id=ru.ralnenix.photocleaner",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(false);

        // The policy, about and FAQ items each open a fixed web page.
        activity.onPolicyClick(null);
        assertEquals(Uri.parse("http://info-pages.example/page13786506.html"), shadowOf(activity).getNextStartedActivity().getData());
        activity.onAboutClick(null);
        assertEquals(Uri.parse("http://info-pages.example/page13786839.html"), shadowOf(activity).getNextStartedActivity().getData());
        activity.onFaqClick(null);
        assertEquals(Uri.parse("http://info-pages.example/page13786644.html"), shadowOf(activity).getNextStartedActivity().getData());

        // Support starts a mailto intent, which needs a handler registered first. Only its first
        // recipient is checked.
        handle(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        activity.onSupportClick(null);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, support.getAction());
        assertEquals("feedback@mail.example", support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Registers a made-up activity for the intent, so the shadow package manager resolves it.
     */
    private static void handle(MainActivity activity, Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void chosenLanguageShowsAfterTheRestart() {
        MainActivity activity = Photos.start();
        activity.onLanguagesClick(null);
        assertEquals(LanguagesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Index 1 stores ru and index 0 stores en. Each new start then shows the header in that
        // language.
        choose(1);
        assertEquals("Найдено фото для очистки: 3", Photos.start().detectedText.getText().toString());
        choose(0);
        assertEquals("3 photos to clean up", Photos.start().detectedText.getText().toString());
    }

    private void choose(int language) {
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class).setup().get();
        // LanguagesActivity sets the ListView as its whole content, so it is the content view's
        // first child.
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) languages.findViewById(android.R.id.content)).getChildAt(0);
        Photos.idle();
        // The click runs the activity's item listener, with position and id both set to the index.
        list.performItemClick(list.getChildAt(language), language, language);
        assertEquals(MainActivity.class.getName(),
                shadowOf(languages).getNextStartedActivity().getComponent().getClassName());
        assertEquals(language == 1 ? "ru" : "en",
                PreferenceManager.getDefaultSharedPreferences(languages).getString("locale", null));
    }

    @Test
    public void usageIsCountedAndAnalyticsStartWithTheApp() {
        // The counter may already hold a value before this test, so the check is relative to what
        // was read here.
        Object before = FirebaseDatabase.getInstance().getReference("counters").child("radarClicks").getValue();
        MainActivity activity = Photos.start();
        activity.findViewById(R.id.radar).performClick();
        // One radar click adds exactly 1 to radarClicks.
        long count = (Long) FirebaseDatabase.getInstance().getReference("counters").child("radarClicks").getValue();
        assertEquals(before == null ? 1 : (Long) before + 1, count);
        // These checks show that App.onCreate has run: the logger exists and Amplitude has a
        // device id.
        assertTrue(App.facebook != null);
        assertTrue(com.amplitude.api.Amplitude.getInstance().getDeviceId() != null);
    }
}
