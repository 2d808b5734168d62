/*
 * Builds a complete little-endian TIFF/DNG in memory and writes it to a file for the RAW tests.
 * write lays out the 8-byte header, the preview strip and the raw strip, followed by IFD0, the
 * SubIFD and the Exif IFD, in that order. ifd encodes one directory and appends after it the
 * values too large for its entries, addressed by absolute file offsets. IFD0 points at the two
 * later directories, whose offsets depend on IFD0's own encoded size. So IFD0 is encoded once with
 * zero offsets just to measure it, then again with the real ones.
 */
package com.ZaltaZa.slingShotPortfolio.ImageProcessing;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Writes a small DNG that dcraw reads (little-endian TIFF): IFD0 a 48x32 preview (8-bit RGB, or a
 * solid red baseline JPEG), Make "Canon", Model "TestCam 1D", a 96x64 16-bit RGGB raw in a SubIFD
 * and an Exif IFD (1/125 s, f/2.8, ISO 200, 50 mm).
 */
public final class TestDng {
    private TestDng() {
    }

    /**
     * One directory entry: tag, TIFF field type, value count, and the value's little-endian bytes.
     */
    private static final class Entry {
        final int tag, type, count;
        final byte[] data;

        Entry(int tag, int type, int count, byte[] data) {
            this.tag = tag;
            this.type = type;
            this.count = count;
            this.data = data;
        }
    }

    /**
     * Every multi-byte value goes through this buffer so that it matches the "II" byte order in
     * the header.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] shorts(int... v) {
        ByteBuffer b = le(v.length * 2);
        for (int x : v) b.putShort((short) x);
        return b.array();
    }

    private static byte[] longs(int... v) {
        ByteBuffer b = le(v.length * 4);
        for (int x : v) b.putInt(x);
        return b.array();
    }

    /**
     * TIFF ASCII values end in a NUL, so the counts passed with them are the string length plus
     * one, for example 6 for a five-letter make.
     */
    private static byte[] ascii(String s) {
        return (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Entry e(int tag, int type, int count, byte[] data) {
        return new Entry(tag, type, count, data);
    }

    /** One IFD placed at offset at, followed by the values that do not fit in an entry. */
    private static byte[] ifd(List<Entry> entries, int at) {
        // Sorting puts the tags in the ascending order TIFF directories use; it sorts the caller's
        // list in place.
        entries.sort(Comparator.comparingInt(x -> x.tag));
        // 2 bytes for the entry count, 12 per entry and 4 for the next-directory offset; IFD0's 22
        // entries give 2 + 264 + 4 = 270 bytes.
        int size = 2 + entries.size() * 12 + 4;
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        ByteBuffer b = le(size);
        b.putShort((short) entries.size());
        for (Entry x : entries) {
            b.putShort((short) x.tag).putShort((short) x.type).putInt(x.count);
            // Values of up to four bytes sit inside the entry, padded with zeros; larger ones go
            // to the extra area and the entry holds their absolute offset, which is why the
            // directory's own position must be passed in.
            if (x.data.length <= 4) {
                b.put(Arrays.copyOf(x.data, 4));
            } else {
                b.putInt(at + size + extra.size());
                extra.write(x.data, 0, x.data.length);
                // Every extra value starts on an even offset; for example, the 11-byte model
                // string is followed by one zero byte.
                if (extra.size() % 2 == 1) extra.write(0);
            }
        }
        // A zero next-directory offset ends each chain; the SubIFD and Exif IFD are reached only
        // through the offset entries in IFD0.
        b.putInt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.array(), 0, size);
        out.write(extra.toByteArray(), 0, extra.size());
        return out.toByteArray();
    }

    /**
     * Returns a new mutable list on every call because ifd sorts its argument; jpeg switches the
     * compression and photometric values, and length is the preview's byte count.
     */
    private static List<Entry> ifd0(boolean jpeg, int offset, int length, int orientation, int subOff, int exifOff) {
        return new ArrayList<>(Arrays.asList(
                e(254, 4, 1, longs(1)), e(256, 4, 1, longs(48)), e(257, 4, 1, longs(32)),
                e(258, 3, 3, shorts(8, 8, 8)), e(259, 3, 1, shorts(jpeg ? 7 : 1)),
                e(262, 3, 1, shorts(jpeg ? 6 : 2)), e(271, 2, 6, ascii("Canon")),
                e(272, 2, 11, ascii("TestCam 1D")), e(273, 4, 1, longs(offset)),
                e(274, 3, 1, shorts(orientation)), e(277, 3, 1, shorts(3)), e(278, 4, 1, longs(32)),
                e(279, 4, 1, longs(length)), e(284, 3, 1, shorts(1)),
                e(306, 2, 20, ascii("2024:05:06 07:08:09")), e(330, 4, 1, longs(subOff)),
                e(34665, 4, 1, longs(exifOff)), e(50706, 1, 4, new byte[]{1, 4, 0, 0}),
                e(50708, 2, 11, ascii("TestCam 1D")),
                e(50721, 10, 9, longs(10000, 10000, 0, 10000, 0, 10000, 0, 10000, 10000, 10000, 0,
                        10000, 0, 10000, 0, 10000, 10000, 10000)),
                e(50728, 5, 3, longs(1, 1, 1, 1, 1, 1)), e(50778, 3, 1, shorts(21))));
    }

    /** Writes the DNG to file; jpegPreview selects a solid red JPEG preview instead of RGB. */
    public static File write(File file, boolean jpegPreview, int orientation) throws IOException {
        byte[] preview;
        if (jpegPreview) {
            Bitmap red = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
            preview = jpg.toByteArray();
        } else {
            // 48x32 pixels of 3 bytes each, every pixel set to 60, 200, 60.
            preview = new byte[48 * 32 * 3];
            for (int i = 0; i < preview.length; i++) preview[i] = (byte) (i % 3 == 1 ? 200 : 60);
        }
        ByteBuffer raw = le(96 * 64 * 2);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 96; x++) {
                // Each 16-bit sample is 1000 per odd coordinate plus 10 per step in x and y; for
                // example, x=3, y=1 gives 2000 + 30 + 10 = 2040.
                raw.putShort((short) Math.min(4095, ((x % 2) + (y % 2)) * 1000 + x * 10 + y * 10));
            }
        }
        int previewOff = 8;
        // Data starts right after the 8-byte header, and the preview is padded to an even length;
        // with the 4608-byte RGB preview, rawOff is 4616 and ifd0Off is 4616 + 12288 = 16904.
        int rawOff = previewOff + preview.length + preview.length % 2;
        int ifd0Off = rawOff + raw.capacity();
        List<Entry> sub = new ArrayList<>(Arrays.asList(
                e(254, 4, 1, longs(0)), e(256, 4, 1, longs(96)), e(257, 4, 1, longs(64)),
                e(258, 3, 1, shorts(16)), e(259, 3, 1, shorts(1)), e(262, 3, 1, shorts(32803)),
                e(273, 4, 1, longs(rawOff)), e(277, 3, 1, shorts(1)), e(278, 4, 1, longs(64)),
                e(279, 4, 1, longs(raw.capacity())), e(284, 3, 1, shorts(1)),
                e(33421, 3, 2, shorts(2, 2)), e(33422, 1, 4, new byte[]{0, 1, 1, 2}),
                e(50717, 4, 1, longs(4095))));
        List<Entry> exif = new ArrayList<>(Arrays.asList(
                e(33434, 5, 1, longs(1, 125)), e(33437, 5, 1, longs(28, 10)),
                e(34855, 3, 1, shorts(200)), e(36867, 2, 20, ascii("2024:05:06 07:08:09")),
                e(37386, 5, 1, longs(50, 1))));
        // Only the offset values change between this measuring pass and the real encoding, not
        // their 4-byte size, so both passes have the same length.
        int subOff = ifd0Off + ifd(ifd0(jpegPreview, previewOff, preview.length, orientation, 0, 0), ifd0Off).length;
        // The Exif IFD follows the SubIFD, so its offset adds the SubIFD's full encoded length,
        // including its extra values.
        int exifOff = subOff + ifd(new ArrayList<>(sub), subOff).length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "II" marks little-endian byte order and 42 is the TIFF magic number; the next four bytes
        // give IFD0's offset.
        out.write(new byte[]{'I', 'I', 42, 0}, 0, 4);
        out.write(longs(ifd0Off), 0, 4);
        out.write(preview, 0, preview.length);
        if (preview.length % 2 == 1) out.write(0);
        out.write(raw.array(), 0, raw.capacity());
        byte[] b = ifd(ifd0(jpegPreview, previewOff, preview.length, orientation, subOff, exifOff), ifd0Off);
        out.write(b, 0, b.length);
        b = ifd(sub, subOff);
        out.write(b, 0, b.length);
        b = ifd(exif, exifOff);
        out.write(b, 0, b.length);
        // Missing parent folders are created, so callers can pass nested paths such as an accented
        // subfolder.
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
        return file;
    }
}
