package ru.ralnenix.photocleaner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ru.ralnenix.photocleaner.media.PhotoFolderProvider;

/**
 * The README's start: launches MainActivity under Robolectric as the launcher would, over the
 * photos of the folder given as the argument, and prints what the main screen shows once the scan
 * has ended. Not a test of the suite (its name matches none of Surefire's patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {
    public static void main(String[] args) {
        System.setProperty(PhotoFolderProvider.FOLDER_PROPERTY, new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(MainScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        new Photos(new File(System.getProperty(PhotoFolderProvider.FOLDER_PROPERTY)));
        MainActivity activity = Photos.start();
        System.out.println(activity.detectedText.getText());
        System.out.println("Other: " + activity.otherCount.getText());
        System.out.println("Similar: " + activity.similarCount.getText());
        System.out.println("Duplicates: " + activity.duplicatesCount.getText());
        System.out.println("Screenshots: " + activity.screenshotsCount.getText());
        System.out.println("Trash: " + activity.trashCount.getText());
    }
}
