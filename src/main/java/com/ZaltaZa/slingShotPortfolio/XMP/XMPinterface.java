/*
 * Static XMP helpers with two halves. Property setters and getters edit an XMPMeta in place (title
 * array, keyword bags, colour label), and they rely on the Lightroom namespace being registered in
 * the static block. Byte-level code reads the standard XMP APP1 segment from a JPEG, or rebuilds a
 * JPEG in memory with a new segment, walking the marker chain the same way in both directions.
 * XMPRW wraps the reader as a command that leaves a packet file or no file at all.
 */
package com.ZaltaZa.slingShotPortfolio.XMP;

import app.metadata.PhotoMeta;

import com.adobe.xmp.XMPConst;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * XMP helpers shared by the sidecar code (all static): array, tag and colour-label properties over
 * xmpcore, byte search, and reading/writing the XMP packet of a JPEG (the APP1 segment headed
 * "http://ns.adobe.com/xap/1.0/\0").
 */
public class XMPinterface {

    /**
     * Registered under the prefix "lr" in the static block below, before any lr: property is
     * touched.
     */
    public static final String NS_LIGHTROOM = "http://ns.adobe.com/lightroom/1.0/";

    /** Header of the standard XMP APP1 segment, terminating zero included. */
    public static final byte[] XMP_HEADER = toBytes("http://ns.adobe.com/xap/1.0/\0");

    static {
        // xmpcore does not know the Lightroom schema; unregistered, every access to
        // lr:hierarchicalSubject throws.
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_LIGHTROOM, "lr");
        } catch (XMPException e) {
            // A failed registration is only printed; later lr: accesses then fail in setTags.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the array ns:name by the given values. The first value is the x-default entry of
     * a language alternative (as dc:title is), further values are appended after it.
     */
    public static void setArrayProperty(XMPMeta meta, String ns, String name, String[] values)
            throws XMPException {
        // The old array is removed first, so nothing from it survives. Example: {"A", "B"} gives
        // x-default "A", then "B" appended; an empty array simply removes the property.
        meta.deleteProperty(ns, name);
        for (int i = 0; i < values.length; i++) {
            if (i == 0) {
                meta.setLocalizedText(ns, name, XMPConst.X_DEFAULT, XMPConst.X_DEFAULT, values[0]);
            } else {
                meta.appendArrayItem(ns, name, values[i]);
            }
        }
    }

    /**
     * Writes comma-separated tags as the keyword bags dc:subject and lr:hierarchicalSubject
     * (trimmed, empty entries dropped). No tags removes both.
     */
    public static void setTags(XMPMeta meta, String commaTags) throws XMPException {
        // Both bags are cleared before any tag is added. An empty string splits to one empty
        // entry, which is dropped, so both bags stay removed.
        meta.deleteProperty(XMPConst.NS_DC, "subject");
        meta.deleteProperty(NS_LIGHTROOM, "hierarchicalSubject");
        // ARRAY without the ordered flag is an unordered XMP bag.
        PropertyOptions bag = new PropertyOptions(PropertyOptions.ARRAY);
        for (String tag : commaTags.split(",")) {
            tag = tag.trim();
            if (tag.length() == 0) continue;
            meta.appendArrayItem(XMPConst.NS_DC, "subject", bag, tag, null);
            meta.appendArrayItem(NS_LIGHTROOM, "hierarchicalSubject", bag, tag, null);
        }
    }

    /**
     * Stores the label as xmp:Label ("Red", "Yellow", ...); none removes it, null leaves it as
     * it is.
     */
    public static void setColorLabel(XMPMeta meta, PhotoMeta.ColorLabel label) throws XMPException {
        // For example, red becomes "Red": only the first letter of the enum name is upper-cased.
        if (label == null) return;
        if (label == PhotoMeta.ColorLabel.none) {
            meta.deleteProperty(XMPConst.NS_XMP, "Label");
            return;
        }
        String name = label.name();
        meta.setProperty(XMPConst.NS_XMP, "Label",
                Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    /** The label named by xmp:Label (any case); none when absent or not one of the five. */
    public static PhotoMeta.ColorLabel getColorLabel(XMPMeta meta) throws XMPException {
        // getPropertyString gives null when the property is absent, which falls through to none.
        String value = meta.getPropertyString(XMPConst.NS_XMP, "Label");
        if (value != null) {
            for (PhotoMeta.ColorLabel label : PhotoMeta.ColorLabel.values()) {
                // The value is trimmed and matched by enum name, so "red", " RED " and "Red" all
                // give red.
                if (label.name().equalsIgnoreCase(value.trim())) return label;
            }
        }
        return PhotoMeta.ColorLabel.none;
    }

    /** Flushes a file just written to the storage device; a missing file is left missing. */
    public static void finalizeFile(String path) {
        File file = new File(path);
        if (!file.isFile()) return;
        try {
            // Opening in "rw" mode does not truncate an existing file. sync pushes buffered data
            // to the device, and any failure is only printed.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.getFD().sync();
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a copy of the JPEG imagePath to outPath carrying the XMP packet of the file xmpPath:
     * any standard XMP segment is dropped and the new one placed after the leading JFIF/EXIF
     * segments. Throws when the image is not a readable JPEG or the packet does not fit a
     * segment; outPath is then not complete.
     */
    public static void writeXmpIntoImage(String xmpPath, String imagePath, String outPath)
            throws IOException {
        // Both files are read whole into memory.
        byte[] packet = readAll(xmpPath);
        byte[] jpeg = readAll(imagePath);
        // The JPEG length field counts its own two bytes plus the body. With the 29-byte header,
        // the packet may be at most 65535 - 31 = 65504 bytes.
        int segmentLength = 2 + XMP_HEADER.length + packet.length;
        if (segmentLength > 0xFFFF) {
            throw new IOException("XMP packet too large for one JPEG segment");
        }
        // The file must open with SOI (FF D8) and have room for at least one marker after it.
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            throw new IOException("not a JPEG file: " + imagePath);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + segmentLength + 2);
        // Copies SOI; the loop then walks each segment from offset 2.
        out.write(jpeg, 0, 2);
        boolean written = false;
        int pos = 2;
        while (true) {
            // Every marker starts with FF; anything else here means the chain is broken.
            if (pos + 1 >= jpeg.length || (jpeg[pos] & 0xFF) != 0xFF) {
                throw new IOException("corrupt JPEG segment at " + pos);
            }
            int marker = jpeg[pos + 1] & 0xFF;
            // Extra FF fill bytes before a marker are skipped one at a time and not copied.
            if (marker == 0xFF) {
                // fill byte
                pos++;
                continue;
            }
            // If only APP0 and Exif segments came before the scan, the new segment is written just
            // before it. Everything from SOS onward, entropy data included, is copied unparsed.
            if (marker == 0xDA || marker == 0xD9) {
                // start of scan / end of image: the rest is copied as it is
                if (!written) {
                    writeSegment(out, packet);
                    written = true;
                }
                out.write(jpeg, pos, jpeg.length - pos);
                break;
            }
            // TEM and RST0–RST7 carry no length field, so only their two marker bytes are copied.
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                out.write(jpeg, pos, 2);
                pos += 2;
                continue;
            }
            if (pos + 3 >= jpeg.length) {
                throw new IOException("truncated JPEG segment at " + pos);
            }
            // Big-endian length that counts itself but not the marker, so the segment ends at pos
            // + 2 + length.
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            int end = pos + 2 + length;
            if (length < 2 || end > jpeg.length) {
                throw new IOException("truncated JPEG segment at " + pos);
            }
            boolean isXmp = marker == 0xE1 && startsWith(jpeg, pos + 4, end, XMP_HEADER);
            boolean isExif = marker == 0xE1 && startsWith(jpeg, pos + 4, end, toBytes("Exif\0"));
            // The new packet goes before the first segment that is not APP0, Exif APP1 or XMP.
            // Example: APP0, Exif, DQT puts it between Exif and DQT.
            if (!written && marker != 0xE0 && !isExif && !isXmp) {
                writeSegment(out, packet);
                written = true;
            }
            // Old XMP segments are skipped wherever they stand, so the output has exactly one.
            if (!isXmp) {
                out.write(jpeg, pos, end - pos);
            }
            pos = end;
        }

        // The output file is opened only after the whole image is rebuilt, so every format error
        // above throws before outPath is created or truncated.
        OutputStream os = new FileOutputStream(outPath);
        try {
            out.writeTo(os);
        } finally {
            os.close();
        }
    }

    public static byte[] toBytes(String s) {
        // ISO-8859-1 turns each char 0–255 into exactly one byte of the same value, so XMP_HEADER
        // matches the file bytes one to one.
        return s.getBytes(Charset.forName("ISO-8859-1"));
    }

    /**
     * The index of the first byte of pattern[0..patternLastIdx] in data, looking at matches that
     * start at from or later and end before searchEnd (clamped to data.length);
     * Integer.MAX_VALUE when there is none.
     */
    public static int find(byte[] pattern, int patternLastIdx, byte[] data, int searchEnd, int from,
                           int unused0) {
        // Example: pattern "ab" (patternLastIdx 1) in data "xab" from 0 returns 1. The last
        // parameter is never read.
        int end = Math.min(searchEnd, data.length);
        for (int i = Math.max(from, 0); i + patternLastIdx < end; i++) {
            int j = 0;
            while (j <= patternLastIdx && data[i + j] == pattern[j]) j++;
            if (j > patternLastIdx) return i;
        }
        return Integer.MAX_VALUE;
    }

    /** The argument vector handed to XMPRW, the command first. */
    public static String[] buildArgs(String[] args) {
        // A shallow copy, so later changes to the caller's array do not affect the vector.
        return args.clone();
    }

    /**
     * Runs one XMP command. "readxmpfromjpeg" (args: command, jpegPath, outPath) writes the XMP
     * packet of the JPEG to outPath; with no packet (or no readable JPEG) no file is left there.
     * Returns 0 when a packet was written, 1 when there was none, -1 on an error.
     */
    public static int XMPRW(String[] args) {
        // Fewer than three arguments or an unknown command returns -1 before anything is touched.
        if (args.length < 3 || !"readxmpfromjpeg".equals(args[0])) {
            return -1;
        }
        File outFile = new File(args[2]);
        // An earlier output is removed first, so a file at outPath always means this run found a
        // packet.
        outFile.delete();
        try {
            byte[] packet = readJpegXmp(args[1]);
            if (packet == null) return 1;
            OutputStream os = new FileOutputStream(outFile);
            try {
                os.write(packet);
            } finally {
                os.close();
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written output before reporting -1.
            outFile.delete();
            return -1;
        }
    }

    /** The XMP packet of a JPEG's standard XMP segment, or null when it has none. */
    public static byte[] readJpegXmp(String jpegPath) throws IOException {
        InputStream in = new FileInputStream(jpegPath);
        try {
            // A non-JPEG, or a broken marker chain below, returns null (no packet) rather than
            // throwing.
            if (in.read() != 0xFF || in.read() != 0xD8) return null;
            while (true) {
                int b = in.read();
                if (b != 0xFF) return null;
                int marker = in.read();
                while (marker == 0xFF) marker = in.read();
                // The search stops at the scan or the end of the image, so only segments before
                // the image data are looked at.
                if (marker < 0 || marker == 0xDA || marker == 0xD9) return null;
                if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) continue;
                int hi = in.read(), lo = in.read();
                if (hi < 0 || lo < 0) return null;
                // The length includes its two bytes, so the body is length - 2; a truncated body
                // makes readFully throw.
                int length = (hi << 8) | lo;
                if (length < 2) return null;
                byte[] body = new byte[length - 2];
                readFully(in, body);
                if (marker == 0xE1 && startsWith(body, 0, body.length, XMP_HEADER)) {
                    // The packet is the body after the header, up to the segment end.
                    byte[] packet = new byte[body.length - XMP_HEADER.length];
                    System.arraycopy(body, XMP_HEADER.length, packet, 0, packet.length);
                    return packet;
                }
            }
        } finally {
            in.close();
        }
    }

    private static void writeSegment(ByteArrayOutputStream out, byte[] packet) throws IOException {
        // The same length formula as in writeXmpIntoImage, whose check keeps it within 16 bits.
        int length = 2 + XMP_HEADER.length + packet.length;
        out.write(0xFF);
        out.write(0xE1);
        out.write((length >> 8) & 0xFF);
        out.write(length & 0xFF);
        out.write(XMP_HEADER);
        out.write(packet);
    }

    private static boolean startsWith(byte[] data, int from, int end, byte[] prefix) {
        // A range shorter than the prefix is a mismatch, which also keeps the loop inside data.
        if (end - from < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) return false;
        }
        return true;
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            // read may return fewer bytes than asked, so it loops until the buffer is full.
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) throw new IOException("unexpected end of file");
            off += n;
        }
    }

    private static byte[] readAll(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
