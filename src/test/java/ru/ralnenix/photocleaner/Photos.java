package ru.ralnenix.photocleaner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.imageio.ImageIO;

import ru.ralnenix.photocleaner.media.PhotoFolderProvider;

/**
 * Test helper: a folder of photos served by the media-store stand-in, MainActivity's scan over
 * it, the main looper driven until the app settles, and touch drags.
 */
class Photos {
    final File folder;

    Photos(File folder) {
        this.folder = folder;
        System.setProperty(PhotoFolderProvider.FOLDER_PROPERTY, folder.getPath());
        Robolectric.setupContentProvider(PhotoFolderProvider.class, "media");
    }

    static long at(String dateTime) {
        return LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A PNG of one colour, taken (modified) at the given local date and time. */
    File add(String name, int rgb, String taken) throws IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
        File file = new File(folder, name);
        ImageIO.write(image, "png", file);
        file.setLastModified(at(taken));
        return file;
    }

    File copy(File from, String name, String taken) throws IOException {
        File file = new File(folder, name);
        Files.copy(from.toPath(), file.toPath());
        file.setLastModified(at(taken));
        return file;
    }

    /**
     * Two byte-identical copies, three photos within 10 s of each other, a screenshot and a photo
     * of an older month: 7 photos, one similar stack, one duplicate stack, one screenshot.
     */
    Photos sample() throws IOException {
        File dup = add("dup1.png", 0x112233, "2024-05-02T10:00:00");
        copy(dup, "dup2.png", "2024-05-03T10:00:00");
        add("similar1.png", 0x445566, "2024-05-15T12:00:00");
        add("similar2.png", 0x556677, "2024-05-15T12:00:04");
        add("similar3.png", 0x667788, "2024-05-15T12:00:08");
        add("Screenshot_1.png", 0x778899, "2024-05-20T09:00:00");
        add("old.png", 0x8899AA, "2024-03-10T08:00:00");
        return this;
    }

    File file(String name) {
        return new File(folder, name);
    }

    /** MainActivity started as the launcher starts it, once its scan has ended. */
    static MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        waitForScan(controller.get());
        return controller.get();
    }

    static void waitForScan(MainActivity activity) {
        settle(() -> !activity.radarActive && activity.cards.getVisibility() == View.VISIBLE);
    }

    /** Runs the main looper, with the clock, until the condition holds and then a little more. */
    static void settle(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        for (int i = 0; i < 20; i++) idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A touch drag down (positive) or up (negative) through the middle of the screen. */
    static void drag(Activity activity, float dy) {
        View root = activity.getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
        for (int i = 0; i < 40; i++) idle();
    }
}
