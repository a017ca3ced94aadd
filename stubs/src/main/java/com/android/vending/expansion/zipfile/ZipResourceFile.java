// Stand-in for ZipResourceFile of Google Play's APK Expansion Zip Library (com.android.vending.expansion.zipfile,
// shipped only as SDK source, not available here). It really reads a zip file (an expansion .obb): it parses the
// central directory and each entry's local header once, and getAssetFileDescriptor answers a descriptor over the
// bytes of a STORED (uncompressed) entry inside the zip file. A compressed or absent entry gives null.
// No ZIP64, no multi-disk archives.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int EOCD_SIZE = 22;
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int STORED = 0;

    private static final class Entry {
        final int method;
        final long dataOffset; // of the entry's bytes in the zip file
        final long length;     // compressed size (= size for a stored entry)

        Entry(int method, long dataOffset, long length) {
            this.method = method;
            this.dataOffset = dataOffset;
            this.length = length;
        }
    }

    private final File mFile;
    private final Map<String, Entry> mEntries = new HashMap<>();

    /** Reads the entry table of the zip file; IOException if it is no readable zip file. */
    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "r")) {
            long fileLength = raf.length();
            if (fileLength < EOCD_SIZE) throw new IOException("not a zip file: " + zipFileName);
            // the end record sits in the last 22 bytes plus a comment of at most 65535 bytes
            int tailLength = (int) Math.min(fileLength, EOCD_SIZE + 0xFFFF);
            ByteBuffer tail = read(raf, fileLength - tailLength, tailLength);
            int eocd = -1;
            for (int i = tailLength - EOCD_SIZE; i >= 0; i--) {
                if (tail.getInt(i) == EOCD_SIGNATURE) { eocd = i; break; }
            }
            if (eocd < 0) throw new IOException("no end of central directory: " + zipFileName);
            int count = tail.getShort(eocd + 10) & 0xFFFF;
            long dirSize = tail.getInt(eocd + 12) & 0xFFFFFFFFL;
            long dirOffset = tail.getInt(eocd + 16) & 0xFFFFFFFFL;
            if (dirOffset + dirSize > fileLength) throw new IOException("bad central directory: " + zipFileName);

            ByteBuffer dir = read(raf, dirOffset, (int) dirSize);
            int pos = 0;
            for (int n = 0; n < count; n++) {
                if (pos + CENTRAL_HEADER_SIZE > dirSize || dir.getInt(pos) != CENTRAL_SIGNATURE)
                    throw new IOException("bad central directory entry " + n + ": " + zipFileName);
                int method = dir.getShort(pos + 10) & 0xFFFF;
                long compressedSize = dir.getInt(pos + 20) & 0xFFFFFFFFL;
                int nameLength = dir.getShort(pos + 28) & 0xFFFF;
                int extraLength = dir.getShort(pos + 30) & 0xFFFF;
                int commentLength = dir.getShort(pos + 32) & 0xFFFF;
                long localOffset = dir.getInt(pos + 42) & 0xFFFFFFFFL;
                byte[] name = new byte[nameLength];
                dir.position(pos + CENTRAL_HEADER_SIZE);
                dir.get(name);
                pos += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;

                // the local header may carry another extra field than the central one
                ByteBuffer local = read(raf, localOffset, LOCAL_HEADER_SIZE);
                if (local.getInt(0) != LOCAL_SIGNATURE)
                    throw new IOException("bad local header at " + localOffset + ": " + zipFileName);
                long dataOffset = localOffset + LOCAL_HEADER_SIZE
                        + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
                mEntries.put(new String(name, StandardCharsets.UTF_8), new Entry(method, dataOffset, compressedSize));
            }
        }
    }

    /**
     * A descriptor on the zip file over the bytes of the stored entry {@code assetPath}; null if the zip has no
     * such entry, the entry is compressed, or the file cannot be opened.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry e = mEntries.get(assetPath);
        if (e == null || e.method != STORED) return null;
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, e.dataOffset, e.length);
        } catch (IOException ex) {
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] b = new byte[length];
        raf.seek(offset);
        raf.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }
}
