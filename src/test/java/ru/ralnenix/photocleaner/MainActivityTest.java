package ru.ralnenix.photocleaner;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Photos photos;

    @Before
    public void setUp() throws Exception {
        photos = new Photos(temp.getRoot()).sample();
    }

    @Test
    public void scanShowsEachCardsCount() {
        MainActivity activity = Photos.start();
        assertEquals("7", activity.otherCount.getText().toString());
        assertEquals("1", activity.similarCount.getText().toString());
        assertEquals("1", activity.duplicatesCount.getText().toString());
        assertEquals("1", activity.screenshotsCount.getText().toString());
        assertEquals("0", activity.trashCount.getText().toString());
        assertEquals("3 photos to clean up", activity.detectedText.getText().toString());
    }
}
