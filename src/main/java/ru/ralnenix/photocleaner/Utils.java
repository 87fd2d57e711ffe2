/*
 * Static helpers for a photo app: they count grid columns that fit the screen, hash and compare
 * files, test dates for closeness, build a thread pool and apply a saved language. The comparison
 * and coarse-hash methods sample each file the same way: they read 8192 bytes, skip the next
 * 57344, and repeat, so each 64 KiB block adds 8192 bytes. compareByHashes keeps a lazily filled
 * array of coarse hashes on each PhotoItem, and cachedCompareByByte keeps sampled bytes on its
 * first item. Later comparisons reuse that stored data instead of reading the file again. The
 * static counters readRequested and fullRead are shared by every call and add up the work done.
 */
package ru.ralnenix.photocleaner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class Utils {
    /**
     * Number of coarse-hash slots compareByHashes fills per item, and the length of each item's
     * hash array.
     */
    static final int COARSE_HASH_STEP = 8;
    /**
     * Largest difference between two items' getDate values, in the same units, that isSimilar
     * still accepts.
     */
    private static final long SIMILAR_MAX_TIME = 10_000;

    /**
     * Returns how many columns of columnWidthDp dp fit across the screen, never fewer than 1.
     * Example: 1080 px at density 2.625 is about 411 dp, so columnWidthDp 120 gives 3 columns.
     */
    static int calculateColumnsCount(Activity context, int columnWidthDp) {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Density from the resources converts the raw pixel width into dp.
        float density = context.getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        Log.d("dpWidth", dpWidth + "dp");
        return ((int) (dpWidth / columnWidthDp)) > 0 ? ((int) (dpWidth / columnWidthDp)) : 1;
    }

    /**
     * Width of the default display in raw pixels, not dp.
     */
    static int getDisplayWidth(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Returns the CRC32 of every byte, read one at a time through the buffer. It returns -1 on any
     * IOException, which never equals a real CRC32 value, since those lie between 0 and 2^32-1.
     */
    public static long calculateHash(File file) {
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            CRC32 crc32 = new CRC32();
            int cnt;
            while ((cnt = inputStream.read()) != -1) {
                crc32.update((byte) cnt);
            }
            return crc32.getValue();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * readRequested counts calls to calculateCoarseHash. fullRead adds up the bytes read by the
     * hash and compare methods, counting 2 for each byte pair in the two-stream comparisons.
     */
    static int readRequested = 0;
    static long fullRead = 0;

    /**
     * Compares every byte while walking f1. It returns false at the first mismatch, when f2 runs
     * out first (its -1 never equals a byte), or on IOException.
     */
    public static boolean coarseCompareByByte(File f1, File f2) {
        try {
            InputStream inputStream1 = new BufferedInputStream(new FileInputStream(f1), 8192);
            InputStream inputStream2 = new BufferedInputStream(new FileInputStream(f2), 8192);
            int cnt1;
            while ((cnt1 = inputStream1.read()) != -1) {
                fullRead += 2;
                if (cnt1 != inputStream2.read()) {
                    inputStream1.close();
                    inputStream2.close();
                    return false;
                }
            }
            inputStream1.close();
            inputStream2.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On the first call for file1, both files are sampled in the 8192-of-65536 pattern, and
     * file1's sampled bytes are stored as its cache, but only when every sample matched. Later
     * calls open only file2 and check its samples against that cache.
     */
    public static boolean cachedCompareByByte(PhotoItem file1, PhotoItem file2) {
        if (file1.getCache() == null) {
            // Sampling keeps one eighth of the file plus at most one partial block. Example:
            // 1,000,000 bytes gives a 133,192-byte buffer, and sampling stores 15 × 8192 + 8192 =
            // 131,072 bytes.
            byte buf[] = new byte[(int) (file1.getLength() / 8) + 8192];
            try {
                InputStream inputStream1 = new BufferedInputStream(new FileInputStream(file1.getFile()), 8192);
                InputStream inputStream2 = new BufferedInputStream(new FileInputStream(file2.getFile()), 8192);
                int cnt1;
                int bufloc = 0;
                long inbuftotal = 0;
                while ((cnt1 = inputStream1.read()) != -1) {
                    fullRead += 2;
                    buf[bufloc++] = (byte) cnt1;
                    if (cnt1 != inputStream2.read()) {
                        inputStream1.close();
                        inputStream2.close();
                        return false;

                    } else {
                        inbuftotal++;
                        // read 8192 bytes, then skip the rest of each 64 KiB block
                        if (inbuftotal % 8192 == 0) {
                            inputStream1.skip(8192 * 8 - 8192);
                            inputStream2.skip(8192 * 8 - 8192);
                        }
                    }
                }
                // The cache is stored only after a full match, so a mismatch leaves it null and
                // the next call samples both files again.
                file1.setCache(buf);
                inputStream1.close();
                inputStream2.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                InputStream inputStream2 = new BufferedInputStream(new FileInputStream(file2.getFile()), 8192);

                int cnt1;
                int inbuftotal = 0;
                while ((cnt1 = inputStream2.read()) != -1) {
                    fullRead++;
                    // inbuftotal walks the cache in the same order it was filled, because both
                    // passes skip after the same counts.
                    if ((byte) cnt1 != file1.getCache()[inbuftotal++]) {
                        inputStream2.close();
                        return false;

                    } else {
                        if (inbuftotal % 8192 == 0) {
                            inputStream2.skip(8192 * 8 - 8192);
                        }
                    }
                }
                inputStream2.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Same sampled comparison without a cache. The two streams skip together, so the compared
     * bytes always share an offset: bytes 0–8191 are compared, 8192–65535 skipped, 65536–73727
     * compared, and so on.
     */
    public static boolean fastCompareByByte(PhotoItem file1, PhotoItem file2) {
        try {
            InputStream inputStream1 = new BufferedInputStream(new FileInputStream(file1.getFile()), 8192);
            InputStream inputStream2 = new BufferedInputStream(new FileInputStream(file2.getFile()), 8192);
            int cnt1;
            long inbuftotal = 0;
            while ((cnt1 = inputStream1.read()) != -1) {
                fullRead += 2;
                if (cnt1 != inputStream2.read()) {
                    inputStream1.close();
                    inputStream2.close();
                    return false;

                } else {
                    inbuftotal++;
                    if (inbuftotal % 8192 == 0) {
                        inputStream1.skip(8192 * 8 - 8192);
                        inputStream2.skip(8192 * 8 - 8192);
                    }
                }
            }
            inputStream1.close();
            inputStream2.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hashes up to maxSize sampled bytes from the stream's current position, using the same skip
     * pattern. The stream is left where it stopped, so the next call on it continues from there.
     * It returns -1 on IOException.
     */
    public static long calculateCoarseHash(InputStream inputStream, int maxSize) {
        readRequested++;
        try {
            int cnt;

            CRC32 crc32 = new CRC32();
            int localRead = 0;

            while ((cnt = inputStream.read()) != -1 && maxSize > localRead) {
                crc32.update((byte) cnt);
                localRead += 1;
                if (localRead % 8192 == 0) {
                    inputStream.skip(8192 * 8 - 8192);
                }
            }
            fullRead += localRead;
            return crc32.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Compares slot by slot and stops at the first difference, so a mismatch in an early slot
     * avoids reading the later ones. In each item's array, 0 means the slot is not computed yet
     * and a negative value means its read failed.
     */
    public static boolean compareByHashes(PhotoItem file1, PhotoItem file2) {
        if (file1.getHashes() == null)
            file1.setHashes(new long[COARSE_HASH_STEP]);
        if (file2.getHashes() == null)
            file2.setHashes(new long[COARSE_HASH_STEP]);
        InputStream inputStream1 = null, inputStream2 = null;
        // A failed first slot from an earlier call rejects the pair without opening either file.
        if (file1.getHashes()[0] < 0) {
            return false;
        }
        // Used as both the slot size and the buffer size. Example: an 800,000-byte file gives
        // 100,000.
        int byteStep = (int) (file1.getLength() / COARSE_HASH_STEP);
        try {
            for (int i = 0; i < COARSE_HASH_STEP; i++) {
                if (file1.getHashes()[i] == 0) {
                    if (inputStream1 == null) {
                        inputStream1 = new BufferedInputStream(new FileInputStream(file1.getFile()), byteStep);
                        // Slots cached by an earlier comparison are read again to reach slot i.
                        for (int j = 0; j < i; j++) calculateCoarseHash(inputStream1, byteStep);
                    }
                    long hash = calculateCoarseHash(inputStream1, byteStep);
                    file1.getHashes()[i] = hash;
                }
                // A failed read of file1's slot ends the comparison as unequal.
                if (file1.getHashes()[i] < 0)
                    return false;
                if (file2.getHashes()[i] == 0) {
                    if (inputStream2 == null) {
                        inputStream2 = new BufferedInputStream(new FileInputStream(file2.getFile()), byteStep);
                        for (int j = 0; j < i; j++) calculateCoarseHash(inputStream2, byteStep);
                    }
                    long hash = calculateCoarseHash(inputStream2, byteStep);
                    file2.getHashes()[i] = hash;
                }
                // file1's value is non-negative at this point, so a failed file2 read (-1) also
                // counts as a mismatch.
                if (file2.getHashes()[i] != file1.getHashes()[i])
                    return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream1 != null) {
                    inputStream1.close();
                }
                if (inputStream2 != null) {
                    inputStream2.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static long calculateHash(String file) {
        return calculateHash(new File(file));
    }

    /**
     * The order of the arguments does not matter. Example: dates 1000 and 9000 differ by 8000,
     * which is within 10,000, so the result is true.
     */
    public static boolean isSimilar(PhotoItem file1, PhotoItem file2) {
        return Math.abs(file1.getDate() - file2.getDate()) <= SIMILAR_MAX_TIME;
    }

    /**
     * A pool of the given number of threads that runs tasks in the order they were submitted, like
     * a fixed pool, but whose idle threads end after a second, so a dropped adapter leaves none
     * running.
     */
    public static ExecutorService newPool(int threads) {
        // Core and maximum size are equal and the queue is unbounded, so extra tasks wait in line;
        // they are not rejected and no extra threads start.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Lets the one-second keep-alive apply to core threads too.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Does nothing unless the "locale" preference is set and differs from the current default
     * language. Otherwise it changes the default Locale and the base context's resources, so later
     * resource lookups use the new language.
     */
    public static void setLocale(Activity context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String localeName = pref.getString("locale", null);
        if (localeName != null && !localeName.equals(Locale.getDefault().getLanguage())) {

            Locale locale = new Locale(localeName);
            // Changes go to a copy, and the live configuration is replaced only through
            // updateConfiguration.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            Locale.setDefault(locale);
            // Configuration.setLocale and createConfigurationContext need API 17.
            if (Build.VERSION.SDK_INT >= 17) {
                configuration.setLocale(locale);
                context.createConfigurationContext(configuration);
            }
            context.getBaseContext().getResources().updateConfiguration(configuration, context.getBaseContext().getResources().getDisplayMetrics());
        }
    }
}
