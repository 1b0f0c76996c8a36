/*
 * Orders files: null before non-null, then shorter before longer. Two files of equal length are
 * ordered by content, read block by block by compareContent using a buffer from bufferSize. A
 * directory on either side raises IllegalArgumentException. A failure while opening or reading
 * inside compareContent is printed and yields 1.
 */
package com.zalvolor.miai.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
    @Override
    public int compare(final File file1, final File file2) {
        // Covers the same instance and also both arguments being null.
        if (file1 == file2) {
            return 0;
        }

        if (file1 == null && file2 != null) {
            return -1;
        }
        if (file1 != null && file2 == null) {
            return 1;
        }
        if (file1.isDirectory() || file2.isDirectory()) {
            throw new IllegalArgumentException(
                    "Unable to compare directory content");
        }
        if (file1.length() < file2.length()) {
            return -1;
        }
        if (file1.length() > file2.length()) {
            return 1;
        }

        // same length: find where the two files differ
        try {
            return compareContent(file1, file2);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The buffer grows with file size in whole KiB. For example, 10,000 bytes gives kbl 9 and so
     * 4096; 102,400 bytes gives kbl 100 and so 65536.
     */
    private int bufferSize(final long fileLen) {
        final int kbl = (int) (fileLen / 1024L);
        if (kbl <= 1) {
            return 1024;
        }
        if (kbl <= 8) {
            return 2048;
        }
        if (kbl <= 16) {
            return 4096;
        }
        if (kbl <= 32) {
            return 8192;
        }
        if (kbl <= 64) {
            return 16384;
        }
        return 65536;
    }

    private int compareContent(final File file1, final File file2)
            throws IOException {
        // Both files have the same length here, so one buffer size serves both streams.
        final int bsize = bufferSize(file1.length());
        try (final BufferedInputStream is1 = new BufferedInputStream(
                    new FileInputStream(file1), bsize);
            final BufferedInputStream is2 = new BufferedInputStream(
                    new FileInputStream(file2), bsize)) {
            byte[] b1 = new byte[bsize];
            byte[] b2 = new byte[bsize];
            while (true) {
                final int read1 = is1.read(b1);
                final int read2 = is2.read(b2);
                // If the two reads return different counts, that decides the order before any
                // bytes are compared.
                if (read1 < read2) {
                    return -1;
                }
                if (read1 > read2) {
                    return 1;
                }
                if (read1 >= 0) {
                    // On a short final chunk, zeroing the rest of both buffers keeps bytes left
                    // over from the previous chunk out of the comparison.
                    if (read1 != bsize) {
                        Arrays.fill(b1, read1, bsize, (byte) 0);
                        Arrays.fill(b2, read1, bsize, (byte) 0);
                    }
                    if (!Arrays.equals(b1, b2)) {
                        // The chunks are decoded with the platform default charset, so the order
                        // follows the decoded characters, not raw byte values.
                        return new String(b1).compareTo(new String(b2));
                    }
                }
                // Both streams are at end and every chunk matched, so the files are equal.
                if (read1 < 0) {
                    return 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }
}
