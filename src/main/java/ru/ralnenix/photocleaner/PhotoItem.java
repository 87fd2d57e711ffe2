package ru.ralnenix.photocleaner;

import java.io.File;

import lombok.Data;

/**
 * One photo: its file and the date it was taken (ms). cache and hashes hold what the duplicate
 * comparisons of Utils have read of the file.
 */
@Data
public class PhotoItem {
    private final File file;
    private final long date;
    private byte[] cache;
    private long[] hashes;

    public PhotoItem(File file, long date) {
        this.file = file;
        this.date = date;
    }

    public PhotoItem(String path, long date) {
        this(new File(path), date);
    }

    public String getPath() {
        return file.getPath();
    }

    public long getLength() {
        return file.length();
    }

    public boolean isSimilar(PhotoItem other) {
        return Utils.isSimilar(this, other);
    }
}
