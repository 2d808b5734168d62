package com.ZaltaZa.slingShotPortfolio.ImageProcessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import app.filetask.ImageUtils;
import app.settings.Settings;
import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Scanner;

/**
 * Passes command lines such as dcraw and pnmtojpeg to the native library and turns the files it
 * leaves in the cache directory into Bitmaps. Intermediate .id, .ppm and .jpg files are deleted
 * after use, so each call runs the native step again.
 */
public class RawImageEngine {

    public static RawImageEngine instance = null;

    static {
        // The library loads during class initialization, so the first use of this class fails with
        // an UnsatisfiedLinkError if it cannot be loaded.
        System.loadLibrary("slingshot");
    }

    /**
     * @param args Null-terminated argument strings (e.g. toNativeArgs("dcraw", "-w", path, outPath))
     */
    public static synchronized native void utilsrawdec(byte[] args);

    /**
     * Packs the command line parts into one buffer for the native command, each part followed
     * by a zero byte.
     *
     * @param partsOfCommand command line parts
     * @return byte[] null-terminated buffer
     */
    public static byte[] toNativeArgs(String[] partsOfCommand) {
        // Each part takes its UTF-8 length plus one terminating zero byte, so {"dcraw", "-w"}
        // gives 6 + 3 = 9 bytes. An empty array gives an empty buffer.
        int sizeOfCommand = 0;
        for (String arg : partsOfCommand) {
            sizeOfCommand += arg.getBytes(Charset.forName("UTF-8")).length + 1;
        }

        byte[] command = new byte[sizeOfCommand];
        int byteNumber = 0;
        for (String arg : partsOfCommand) {
            byte[] part = arg.getBytes(Charset.forName("UTF-8"));
            for (int j = 0; j < part.length; j++) {
                // Each char goes as its UTF-8 bytes, the encoding of file names on the device.
                // Paths go through this too.
                command[byteNumber++] = part[j];
            }
            command[byteNumber++] = 0;
        }
        return command;
    }

    /**
     * Computes a power-of-two sample size for decoding, based on the width (or the larger side)
     * of the image and the requested maximum size.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int maxSize,
                                        boolean allowVerticalExtension) {
        // The height is measured unless vertical extension is allowed or the image is landscape.
        // In either of those cases the width is used.
        int side = options.outHeight;
        int width = options.outWidth;
        if (allowVerticalExtension || width > side) {
            side = width;
        }
        int sampleSize = 1;
        if (side > maxSize) {
            // Halving before the loop keeps the decoded side above maxSize. Side 4000 with maxSize
            // 1000 gives halfSide 2000 and sampleSize 2, so a 2000 side is decoded and scaled down
            // later. Side 1500 gives sampleSize 1.
            int halfSide = side / 2;
            while (halfSide / sampleSize > maxSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static void convertRawToPpm(String rawPath, boolean isHalfSize) {
        // Output goes to the cache directory under the RAW file's own name. Callers read it back
        // as that path plus ".ppm".
        String outputFileName = new File(rawPath).getName();

        String cacheDir = ImageUtils.getCacheDir(rawPath);
        String outPath = cacheDir + "/" + outputFileName;

        if (isHalfSize) {
            utilsrawdec(toNativeArgs(new String[]{"dcraw", "-w", "-h", rawPath, outPath}));
        } else {
            utilsrawdec(toNativeArgs(new String[]{"dcraw", "-w", rawPath, outPath}));
        }
    }


    /**
     * Checks whether an embedded thumbnail can be found in the given RAW image, and if found
     * extracts it and returns it as a Bitmap. Returns null if no thumbnail could be found or the
     * thumbnail could not be decoded.
     *
     * @param rawPath Path of the RAW image. Mustn't be null.
     * @return Thumbnail Bitmap or null
     */

    public static Bitmap decodeRawThumbnail(String rawPath, int restrictThumbnailSize,
                                            boolean allowVerticallyExtendingScaling,
                                            boolean enforceRawSize, int[] orientation) {

        String outputFileName = new File(rawPath).getName();
        String cacheDir = ImageUtils.getCacheDir(rawPath);
        // The suffix runs from 0 to 999999. The .id and .thumb files written by the native call
        // are named from this prefix.
        String outPath = cacheDir + "/" + "tmp_"
                + Integer.toString((int) (Math.random() * 1000000));

        // first get the RAW file info in order to determine whether a thumbnail exists
        utilsrawdec(toNativeArgs(new String[]{"dcraw", "-i", "-v", "-h", rawPath, outPath}));
        // Only the presence of a "Thumb size:" line matters here, and its values are ignored.
        File idFile = new File(outPath + ".id");
        boolean thumbSizeFound = false;
        try {
            Scanner sc = new Scanner(idFile);
            while (sc.hasNextLine()) {
                String idLine = sc.nextLine();
                if (idLine.contains("Thumb size:")) {
                    thumbSizeFound = true;
                    break;
                }
            }
            sc.close();
            // remove the .id file
            idFile = new File(outPath + ".id");
            if (idFile.exists()) {
                idFile.delete();
            }
        } catch (FileNotFoundException ex) {
            // no ID file: return a null bitmap
            return null;
        }

        // The .id file has already been removed on this path.
        if (!thumbSizeFound) {
            return null;
        }

        // now really extract the thumbnail if it exists
        utilsrawdec(toNativeArgs(new String[]{"dcraw", "-e", rawPath, outPath}));

        // check for thumb.jpg and thumb.ppm files, delete later

        String thumbPath = outPath + ".thumb.jpg";
        File thumb = new File(thumbPath);
        boolean ppmInsteadOfJpg = false;
        // A .thumb.jpg is checked first. A .thumb.ppm is used only when the JPEG is absent.
        if (!thumb.exists()) {
            thumbPath = AppUtils.concat(outPath, ".thumb.ppm");
            thumb = new File(thumbPath);
            if (!thumb.exists()) {
                return null;
            } else {
                ppmInsteadOfJpg = true;
            }
        }

        // if no jpeg thumbnail was found, but a ppm one was, convert ppm to jpeg
        String resultPath = thumbPath;
        if (ppmInsteadOfJpg) {
            // Only the last extension is replaced, so "tmp_42.thumb.ppm" becomes
            // "tmp_42.thumb.jpg", written at quality 90. The PPM is removed right after.
            resultPath = thumbPath.substring(0, thumbPath.lastIndexOf(".")) + ".jpg";
            convertPpmToJpeg(thumbPath, resultPath, 90);
            thumb.delete();
            thumb = new File(resultPath);
        }

        // extract orientation tag from jpg
        int rotation;
        try {
            ExifInterface exif = new ExifInterface(resultPath);
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e1) {
            e1.printStackTrace();
            // 0 matches none of the rotate cases, so callers apply no rotation when the EXIF data
            // cannot be read.
            rotation = 0;
        }
        // The caller must pass an array of length at least one, because the orientation comes back
        // through it.
        orientation[0] = rotation;

        // if the thumbnail should be returned at its own size, decode without doing a rescaling
        Bitmap result = null;
        if (enforceRawSize) {
            // restrictThumbnailSize and allowVerticallyExtendingScaling are ignored on this path.
            result = ImageUtils.decodeSafely(resultPath, null /* options */);
        } else {
            // otherwise we restrict the size to restrictThumbnailSize
            // first get the image jpeg size without decoding the entire bitmap
            BitmapFactory.Options optFirstDecode = new BitmapFactory.Options();
            optFirstDecode.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(resultPath, optFirstDecode);

            // then compute a sampleSize and use for actual decode
            optFirstDecode.inSampleSize = computeSampleSize(optFirstDecode, restrictThumbnailSize,
                    allowVerticallyExtendingScaling);

            optFirstDecode.inJustDecodeBounds = false;
            result = ImageUtils.decodeSafely(resultPath, optFirstDecode);
        }

        // The thumbnail file is deleted whether or not decoding succeeded.
        thumb.delete();
        return result;
    }

    public static void convertPpmToJpeg(String ppmPath, String targetPath, int quality) {
        // Quality 99 is passed as "-quality=99", and the target path follows "-outfile=".
        utilsrawdec(toNativeArgs(new String[]{"pnmtojpeg", ppmPath, String.format("-quality=%d", quality),
                AppUtils.concat("-outfile=", targetPath)}));
    }

    public static RawImageEngine getInstance() {
        if (instance == null) {
            instance = new RawImageEngine();
        }

        return instance;
    }

    /**
     * Scales the bitmap so that its width (or, if vertical extension is not allowed, its larger
     * side) equals maxSize, keeping the aspect ratio.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int maxSize, boolean allowVerticalExtension) {
        // This is width over height. 4000x3000 with maxSize 1000 gives 1000x750, and 3000x4000
        // with extension disallowed gives 750x1000. A square image takes the last branch and ends
        // as maxSize by maxSize.
        float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        Bitmap result = null;
        if (allowVerticalExtension) {
            result = Bitmap.createScaledBitmap(bitmap, maxSize,
                    (int) (maxSize / aspectRatio),
                    false /* bilinear filtering */);
        } else {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                result = Bitmap.createScaledBitmap(bitmap, maxSize,
                        (int) (maxSize / aspectRatio),
                        false /* bilinear filtering */);
            } else {
                result = Bitmap.createScaledBitmap(bitmap,
                        (int) (maxSize * aspectRatio), maxSize,
                        false /* bilinear filtering */);
            }
        }
        return result;
    }

    /**
     * Decodes the image at the specified path at full size, either from the embedded JPEG
     * thumbnail or by a full RAW conversion, depending on the preview mode.
     */
    public Bitmap decodeFullImage(String path) {
        if (!ImageUtils.isRawFile(path)) {
            return null;
        }

        Settings.RawConversionMode eff_preview_mode = Settings.RawConversionMode.embeddedJpeg;
        Settings.RawConversionMode preview_mode = Settings.conversionMode;

        Bitmap previewBitmap = null;

        // Indices 1-2 hold the thumbnail size and 5-6 the image size. Without an info file all
        // four stay 0, so 0 >= 0 still lets balanced mode try the thumbnail.
        int[] fullSize = readRawInfo(path, new String[7], false /* halfSized */);
        int thumbWidth = fullSize[1];
        int thumbHeight = fullSize[2];
        int thumbLargerSide = (thumbWidth > thumbHeight) ? thumbWidth : thumbHeight;
        int imageWidth = fullSize[5];
        int imageHeight = fullSize[6];
        // Balanced mode takes the thumbnail only if its larger side is at least 99% of the
        // image's. A 6000 px image needs a thumbnail of at least 5940 px.
        int imageLargerSide = (imageWidth > imageHeight) ? imageWidth : imageHeight;


        // first, let's see if we can use the JPEG thumbnail, when it is about as large as the image
        if ((preview_mode == Settings.RawConversionMode.balancedFullRaw &&
                        thumbLargerSide >= (imageLargerSide * 0.99))
                || preview_mode == eff_preview_mode) {
            int[] orientation = new int[]{0};
            // Full size is enforced, so the size argument 0 is not used.
            Bitmap thumb = decodeRawThumbnail(path, 0, false /* irrelevant */,
                    true /* enforceRawSize */, orientation);
            if (thumb != null) {
                // apply orientation to the jpeg bitmap
                switch (orientation[0]) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return ImageUtils.rotateBitmap(thumb, 90f);
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return ImageUtils.rotateBitmap(thumb, 180f);
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return ImageUtils.rotateBitmap(thumb, 270f);
                    default:
                        return thumb;
                }
            }
        }

        // if the jpeg thumb isn't available (or qualified), we have to do a RAW conversion.
        if (preview_mode == Settings.RawConversionMode.embeddedJpeg) {
            //don't convert RAW anymore
            return null;
        }

        // Any mode other than embedded JPEG reaches a full-size conversion here. cache/photo.raw
        // becomes photo.raw.ppm, then photo.raw.jpg at quality 99, and both are deleted after
        // decoding.
        String outputFileName = new File(path).getName();
        String cacheDir = ImageUtils.getCacheDir(path);
        String outPath = cacheDir + "/" + outputFileName;

        if (ImageUtils.isRawFile(path)) {
            convertRawToPpm(path, false);

            String rawPreviewPpm = outPath + ".ppm";
            String rawPreviewJpeg = rawPreviewPpm.substring(0, rawPreviewPpm.lastIndexOf(".")) + ".jpg";
            convertPpmToJpeg(rawPreviewPpm, rawPreviewJpeg, 99);
            previewBitmap = ImageUtils.decodeSafely(rawPreviewJpeg, null /* options */);

            File ppmFile = new File(rawPreviewPpm);
            if (ppmFile.exists()) ppmFile.delete();
            File jpegFile = new File(rawPreviewJpeg);
            if (jpegFile.exists()) jpegFile.delete();
        }

        return previewBitmap;
    }

    /**
     * Decodes a preview of the RAW image whose width (or larger side) is at most maxSize. For
     * landscape images, an embedded JPEG found in the first MB of the file is tried first; then
     * the embedded thumbnail or a half-size RAW conversion is used, depending on the preview mode.
     *
     * @param rawPath            the path of the raw source image
     * @param maxSize            the maximum width or larger side
     * @param allowExtendingSize if true, the width is fitted to maxSize regardless of orientation
     * @return a valid Bitmap object or null, in case the image could not be processed
     */
    public Bitmap decodeBitmap(String rawPath, int maxSize, boolean allowExtendingSize) {
        Settings.RawConversionMode eff_preview_mode = Settings.RawConversionMode.embeddedJpeg;
        Settings.RawConversionMode preview_mode = Settings.conversionMode;

        Bitmap previewBitmap = null;
        int bmp_width = 0;
        int bmp_height = 0;


        if (!ImageUtils.isRawFile(rawPath)) {
            return null;
        }

        if (allowExtendingSize) {
            int[] fullSize = readRawInfo(rawPath, new String[7], false /* halfSized */);
            // The output size (indices 7-8) of the full conversion decides landscape. The embedded
            // JPEG scan runs only for landscape images and only when allowExtendingSize is set.
            if (fullSize[7] > fullSize[8]) { // we know image is landscape
                // look for the first embedded JPEG (FFD8 ... FFD9) within the first MB of the file
                try {
                    File f = new File(rawPath);
                    // This is the upper bound for the scan. The 1,000,000-byte cut below ends it
                    // earlier for larger files.
                    int checked = (int) f.length();
                    BufferedInputStream fBuffStream = new BufferedInputStream(new FileInputStream(f));
                    int bytesToRead = 4096;
                    byte[] fileBytes = new byte[bytesToRead];
                    int readBytes = 0;
                    // FFseen is kept across chunks, so a marker split over a chunk boundary is
                    // still found.
                    boolean FFseen = false;
                    int startPos = -1;
                    scan:
                    while (readBytes < checked) {
                        int actuallyRead = fBuffStream.read(fileBytes);
                        if (actuallyRead == -1) {
                            break;
                        }
                        // Checked before a chunk is scanned. With full 4096-byte reads, the last
                        // chunk scanned starts at byte 999,424, so about 1,003,520 bytes are
                        // examined.
                        if (readBytes > 1000000) {
                            break;
                        }
                        for (int i = 0; i < actuallyRead; i++) {
                            if ((fileBytes[i] & 0xFF) == 0xFF) {
                                FFseen = true;
                            } else {
                                if (FFseen && (fileBytes[i] & 0xFF) == 0xD8) { // FFD8?
                                    fBuffStream.mark(fBuffStream.available());
                                    // startPos points at the FF byte, and every later FFD8 moves
                                    // it forward. So the JPEG taken runs from the last FFD8 seen
                                    // before the first FFD9 that follows one.
                                    startPos = readBytes + i - 1;
                                } else if (FFseen && startPos >= 0 && (fileBytes[i] & 0xFF) == 0xD9) { // FFD9?
                                    // endPos is exclusive. FF D8 at offsets 100-101 and FF D9 at
                                    // 5000-5001 give startPos 100, endPos 5002 and a 4902-byte
                                    // JPEG.
                                    previewBitmap = decodeEmbeddedJpeg(rawPath, startPos, readBytes + i + 1,
                                            maxSize, allowExtendingSize);
                                    break scan;
                                }
                                FFseen = false;
                            }
                        }
                        readBytes += actuallyRead;
                    }
                    fBuffStream.close();
                } catch (Exception ex) {
                    // Any read or decode failure falls back to the thumbnail or conversion path
                    // below.
                    previewBitmap = null;
                }
            }

            // make sure the image's width fits in the maxSize
            if (previewBitmap != null) {
                bmp_width = previewBitmap.getWidth();
                // Only the width is compared, because allowExtendingSize is true on this path and
                // scaleBitmap then fits the width.
                if (bmp_width <= maxSize) {
                    return previewBitmap;
                } else {
                    return scaleBitmap(previewBitmap, maxSize, allowExtendingSize);
                }
            }
        }

        // get the thumbnail size
        int[] fullSize = readRawInfo(rawPath, new String[7], false /* halfSized */);
        bmp_width = fullSize[1];
        bmp_height = fullSize[2];
        int largerSide = (bmp_width > bmp_height) ? bmp_width : bmp_height;
        // Balanced mode uses the thumbnail only when its larger side reaches maxSize, so it is not
        // enlarged. Embedded JPEG mode always tries it.
        if ((preview_mode == Settings.RawConversionMode.balancedFullRaw
                && largerSide >= maxSize) || preview_mode == eff_preview_mode) {
            // use JNI/C++ thumbnail extractor
            int[] orientation = new int[]{0};
            Bitmap thumb = decodeRawThumbnail(rawPath, maxSize, allowExtendingSize,
                    false /* enforceRawSize */, orientation);

            if (thumb != null) {
                // Measures the same side that scaleBitmap fits: the width when extension is
                // allowed, otherwise the larger side.
                int previewLargerSide = (allowExtendingSize || thumb.getWidth() > thumb.getHeight())
                        ? thumb.getWidth() : thumb.getHeight();
                Bitmap scaled = null;
                if (previewLargerSide == maxSize) {
                    scaled = thumb;
                } else if (previewLargerSide > maxSize) {
                    scaled = scaleBitmap(thumb, maxSize, allowExtendingSize);
                }
                // in embedded JPEG mode a thumbnail smaller than maxSize is still used
                if (scaled != null || preview_mode != eff_preview_mode) {
                    // A thumbnail smaller than maxSize leaves scaled null. In balanced mode that
                    // null falls through to the RAW conversion below, while embedded JPEG mode
                    // keeps the small thumbnail.
                    previewBitmap = scaled;
                } else {
                    previewBitmap = thumb;
                }
            }
            // Rotation follows scaling, so the fitted side can move. A 1600x1200 thumbnail scaled
            // to 800x600 with maxSize 800 and then turned 90 degrees is returned as 600x800.
            if (previewBitmap != null) {
                // apply orientation to the jpeg bitmap
                switch (orientation[0]) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        previewBitmap = ImageUtils.rotateBitmap(previewBitmap, 90f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        previewBitmap = ImageUtils.rotateBitmap(previewBitmap, 180f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        previewBitmap = ImageUtils.rotateBitmap(previewBitmap, 270f);
                        break;
                    default:
                        break;
                }
                return previewBitmap;
            }
        }

        // this was last condition before real raw conversion:
        if (preview_mode == eff_preview_mode) {
            // Embedded JPEG mode never converts the RAW data.
            return null;
        }

        File file = new File(rawPath);
        String outputFileName = file.getName();
        String cacheDir = ImageUtils.getCacheDir(rawPath);
        String outPath = cacheDir + "/" + outputFileName;
        if (ImageUtils.isRawFile(rawPath)) {
            // Half-size info. A count below 1 covers both a missing info file (-1) and a missing
            // count line (0).
            int[] info = readRawInfo(rawPath, new String[7], true /* halfSized */);
            int numImages = info[0];
            if (numImages < 1) {
                return null;
            }
            int scaledWidth = info[7];
            int scaledHeight = info[8];
            convertRawToPpm(rawPath, true /* half size */);
            String rawPreviewPpm = outPath + ".ppm";
            String rawPreviewJpeg = rawPreviewPpm.substring(0, rawPreviewPpm.lastIndexOf(".")) + ".jpg";
            convertPpmToJpeg(rawPreviewPpm, rawPreviewJpeg, 99);
            previewBitmap = ImageUtils.decodeSafely(rawPreviewJpeg, null /* options */);
            // delete leftovers
            File testfile = new File(rawPreviewPpm);
            if (testfile.exists()) testfile.delete();
            testfile = new File(rawPreviewPpm);
            if (testfile.exists()) testfile.delete();
            testfile = new File(rawPreviewJpeg);
            if (testfile.exists()) testfile.delete();
        }

        // only scale down if the bitmap is larger than the desired size.
        if (previewBitmap != null) {
            int previewLargerSide = (allowExtendingSize || previewBitmap.getWidth() > previewBitmap.getHeight())
                    ? previewBitmap.getWidth() : previewBitmap.getHeight();
            // The bitmap is only scaled down, so a smaller conversion is returned as is.
            if (previewLargerSide > maxSize) {
                previewBitmap = scaleBitmap(previewBitmap, maxSize, allowExtendingSize);
            }
        }


        return previewBitmap;
    }

    /**
     * Returns an array containing some metadata of the raw file specified by rawPath:
     * <p>
     * - number of raw images (-1 if no info file was written)
     * - thumbnail width, height
     * - full width, height
     * - image width, height
     * - output width, height
     * <p>
     * The text fields (timestamp, camera, ISO speed, flash, shutter, aperture, focal length)
     * are written into 'fields'.
     */
    public static int[] readRawInfo(String rawPath, String[] fields, boolean outputSmallPreview) {
        String outputFileName = new File(rawPath).getName();
        String cacheDir = ImageUtils.getCacheDir(rawPath);
        String outPath = cacheDir + "/" + outputFileName;
        // Nine entries, each 0 unless its line is found: [0] image count, [1,2] thumbnail, [3,4]
        // full, [5,6] image and [7,8] output width and height.
        int[] result = new int[9];

        // get the RAW file info
        if (outputSmallPreview) {
            utilsrawdec(toNativeArgs(new String[]{"dcraw", "-i", "-v", "-h", rawPath, outPath}));
        } else {
            utilsrawdec(toNativeArgs(new String[]{"dcraw", "-i", "-v", rawPath, outPath}));
        }

        String idPath = AppUtils.concat(outPath, ".id");
        File idFile = new File(idPath);
        try {
            // fields needs at least seven slots. Each slot gets the text after the first colon,
            // untrimmed, so it keeps the leading space and any later colons. Labels not found
            // leave their slot untouched.
            Scanner sc = new Scanner(idFile);
            while (sc.hasNextLine()) {
                String idLine = sc.nextLine();
                if (idLine.contains("Timestamp:")) {
                    fields[0] = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                }
                if (idLine.contains("Camera:")) {
                    fields[1] = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                }
                if (idLine.contains("ISO speed:")) {
                    fields[2] = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                }
                if (idLine.contains("Flash used:")) {
                    fields[3] = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                }
                if (idLine.contains("Shutter:")) {
                    fields[4] = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                }
                if (idLine.contains("Aperture:")) {
                    fields[5] = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                }
                if (idLine.contains("Focal length:")) {
                    fields[6] = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                }

                if (idLine.contains("Number of raw images:")) {
                    // A count that is not an integer throws NumberFormatException, which is not
                    // caught here.
                    String numPart = idLine.substring(idLine.indexOf(":") + 1, idLine.length()).trim();
                    result[0] = Integer.parseInt(numPart);
                }
                if (idLine.contains("Thumb size:")) {
                    String resPart = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                    // Sizes have the form "W x H", and " 160 x 120" splits at the first "x" into
                    // 160 and 120. A line without "x", or with a non-number, throws
                    // NumberFormatException out of this method.
                    String width = resPart.substring(0, resPart.indexOf("x")).trim();
                    String height = resPart.substring(resPart.indexOf("x") + 1, resPart.length()).trim();
                    // set raw thumb size
                    result[1] = Integer.parseInt(width);
                    result[2] = Integer.parseInt(height);
                }
                if (idLine.contains("Full size:")) {
                    String resPart = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                    String width = resPart.substring(0, resPart.indexOf("x")).trim();
                    String height = resPart.substring(resPart.indexOf("x") + 1, resPart.length()).trim();
                    // set full size
                    result[3] = Integer.parseInt(width);
                    result[4] = Integer.parseInt(height);
                }
                if (idLine.contains("Image size:")) {
                    String resPart = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                    String width = resPart.substring(0, resPart.indexOf("x")).trim();
                    String height = resPart.substring(resPart.indexOf("x") + 1, resPart.length()).trim();
                    result[5] = Integer.parseInt(width);
                    result[6] = Integer.parseInt(height);
                }
                if (idLine.contains("Output size:")) {
                    String resPart = idLine.substring(idLine.indexOf(":") + 1, idLine.length());
                    String width = resPart.substring(0, resPart.indexOf("x")).trim();
                    String height = resPart.substring(resPart.indexOf("x") + 1, resPart.length()).trim();
                    // set image output dimension
                    result[7] = Integer.parseInt(width);
                    result[8] = Integer.parseInt(height);
                }
            }
            sc.close();
        } catch (FileNotFoundException ex) {
            // no ID file: mark the result with -1 as number of raw images
            result[0] = -1;
        }

        // remove the .id file
        idFile = new File(idPath);
        if (idFile.exists()) {
            idFile.delete();
        }

        return result;
    }


    /**
     * Decode an embedded JPEG inside the file specified by rawPath, from position
     * startPos to position endPos, with a sample size fitting maxSize.
     *
     * @return the decoded Bitmap or null if no such Bitmap could be created
     */
    public final Bitmap decodeEmbeddedJpeg(String rawPath, int startPos, int endPos, int maxSize,
                                           boolean allowScalingHeight) {
        int imageLength = endPos - startPos;
        // FFD8 plus FFD9 is four bytes, so anything shorter cannot hold a JPEG.
        if (imageLength < 4) {
            return null;
        }
        try {
            byte[] jpegImage = new byte[imageLength];
            RandomAccessFile f = new RandomAccessFile(rawPath, "r");
            f.seek(startPos);
            f.read(jpegImage);
            f.close();

            // write the JPEG bytes into a temporary file in the cache directory
            String filename = new File(rawPath).getName();
            String cacheDir = ImageUtils.getCacheDir(rawPath);
            // The temp name depends only on the RAW file name, so a file left by an earlier call
            // is removed first.
            String outFile = cacheDir + "/" + filename + "_temp.jpg";

            File temp = new File(outFile);
            if (temp.exists()) {
                temp.delete();
            }
            FileOutputStream writer = new FileOutputStream(temp);
            writer.write(jpegImage);
            writer.flush();
            writer.close();

            BitmapFactory.Options optFirstDecode = new BitmapFactory.Options();
            // get the image jpeg size without decoding the entire bitmap
            optFirstDecode.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(outFile, optFirstDecode);
            // then compute a sampleSize and use for actual decode
            optFirstDecode.inSampleSize = computeSampleSize(optFirstDecode, maxSize, allowScalingHeight);
            optFirstDecode.inJustDecodeBounds = false;
            Bitmap imageResult = ImageUtils.decodeSafely(outFile, optFirstDecode);

            temp.delete();
            return imageResult;
        } catch (Exception ex) {
            // any error while reading or decoding: return null
            return null;
        }

    }
}
