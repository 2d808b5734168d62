package app.xmp;

import app.filetask.ImageUtils;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.XMP.XMPinterface;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.impl.XMPMetaImpl;
import com.adobe.xmp.properties.XMPProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes XMP for images. RAW files use a .xmp sidecar; other images carry the XMP inside
 * the file. outputFolder sends every write to one folder instead.
 */
public class XmpSidecar extends XMPinterface {

    /**
     * Writes a sidecar file based on the PhotoMeta data and the given path to the image.
     * Image files other than RAW have their XMP data written directly into the file instead of writing out a sidecar.
     * The filename of a saved sidecar replaces the file extension (ex. photo.jpg -> photo.xmp, image.cr2 -> image.xmp)
     * If a sidecar xmp already exists, it is read in, and the data is modified and then saved back out.
     * @param imagePath the full path to the image
     * @param meta the data to be written into the sidecar
     */
    public static boolean writeSidecar(String imagePath, PhotoMeta meta) {
        XMPMeta xmpMeta = null;
        // Any load failure, including having no XMP yet, falls back to an empty container, so a
        // write never depends on readable old data.
        try { xmpMeta = loadXmpMeta(imagePath); } catch (Exception e) {}

        try {
            // load the xmp data if a sidecar exists already, otherwise (or if there's an error) create a new XMP container
            if(xmpMeta == null) xmpMeta = new XMPMetaImpl();

            // write out all the properties
            xmpMeta.setPropertyInteger("http://ns.adobe.com/xap/1.0/", "Rating", meta.rating);
            // Null fields keep the loaded values. Rating and color label are always written.
            if(meta.title != null) setArrayProperty(xmpMeta, "http://purl.org/dc/elements/1.1/", "title", new String[] {meta.title});
            if(meta.caption != null) xmpMeta.setLocalizedText("http://purl.org/dc/elements/1.1/", "description", "x-default", "x-default", meta.caption);
            if(meta.tags != null) setTags(xmpMeta, meta.tags);
            setColorLabel(xmpMeta, meta.colorLabel);

            boolean isRaw = ImageUtils.isRawFile(imagePath);
            String sidecarPath = sidecarPath(imagePath);

            if(outputFolder == null) {
                // if our output file is not a raw file, save the file with a tmp extension, then save out the file.
                String tmpPath = isRaw ? sidecarPath : sidecarPath + "_tmp";
                // For non-RAW images the XMP goes first to "<name>.xmp_tmp", for example
                // /a/photo.jpg becomes /a/photo.xmp_tmp, and is then merged into the image.
                OutputStream outputStream = new FileOutputStream(tmpPath);
                XMPMetaFactory.serialize(xmpMeta, outputStream);
                outputStream.close();

                finalizeFile(tmpPath);

                // if we saved out a non-raw image, save the data directly into the file and delete the tmp
                if(isRaw || !(new File(tmpPath).exists())) return true;
                // The image is rewritten to "<image>_tmp", then the original is deleted and the
                // copy renamed into its place.
                writeXmpIntoImage(tmpPath, imagePath, (imagePath+"_tmp"));
                File file = new File(imagePath), copy = new File((imagePath+"_tmp"));
                file.delete();
                copy.renameTo(file);
                file = new File(tmpPath);
                file.delete();
            } else {
                // if we've been given an output folder, save the file to that location with the given filename (and a .xmp extension)
                String outputFile;
                File sidecarFile = new File(sidecarPath);
                // outputFolder is joined as plain text, so it must end with a separator:
                // "/sdcard/out/" plus "photo.xmp". Images sharing a base name, such as photo.jpg
                // and photo.cr2, write the same file, and the last one wins.
                outputFile = outputFolder + sidecarFile.getName();

                OutputStream outputStream = new FileOutputStream(outputFile);
                XMPMetaFactory.serialize(xmpMeta, outputStream);
                outputStream.close();
                finalizeFile(outputFile);
            }
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Errors while loading are thrown. Errors while reading fields return null.
     */
    public static PhotoMeta readSidecar(String imagePath) throws XMPException, IOException {
        XMPMeta xmpMeta;
        xmpMeta = loadXmpMeta(imagePath);
        if(xmpMeta == null) return null;

        PhotoMeta meta = new PhotoMeta();
        try {
            XMPProperty node;
            String[] tagArray;

            // grab the image title
            node = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/", "title", 1);
            // A missing title or caption becomes "", not null, so a later write overwrites it.
            meta.title = node != null ? node.toString() : "";

            // grab the caption
            node = xmpMeta.getArrayItem("http://purl.org/dc/elements/1.1/", "description", 1);
            meta.caption = node != null ? node.toString() : "";

            // A sidecar without a rating gives -1, which leaves the stored rating as it is.
            Integer rating = xmpMeta.getPropertyInteger("http://ns.adobe.com/xap/1.0/", "Rating");
            meta.rating = rating != null ? rating : -1;
            meta.colorLabel = getColorLabel(xmpMeta);

            // load the tags
            String list = "";
            // XMP arrays are 1-based, hence i-1 in the Java array.
            int count = xmpMeta.countArrayItems("http://ns.adobe.com/lightroom/1.0/", "hierarchicalSubject");
            tagArray = new String[count];
            for(int i=1; i<=count; i++) tagArray[i-1] = xmpMeta.getArrayItem("http://ns.adobe.com/lightroom/1.0/", "hierarchicalSubject", i).toString();
            if(count > 0) {
                // For example, ["a","b"] builds ", a, b", which becomes "a, b". With no tags,
                // meta.tags keeps its default.
                for(int i=0; i<count; i++) list += ", " + tagArray[i];
                list = list.substring(2);
                list = MetadataStore.normalizeTags(list);
                meta.tags = list;
            }

            return meta;
        } catch (XMPException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // loads the XMP data from an existing sidecar, or extracts it from the image into a cache file first
    public static XMPMetaImpl loadXmpMeta(String path) throws XMPException, IOException {
        String sidecarPath = sidecarPath(path);
        File sidecarFile = new File(sidecarPath);
        boolean deleteSidecar = true;

        // if there's an existing sidecar for a RAW file, no need to extract into a new sidecar
        // in the app cache
        if(sidecarFile.exists() && ImageUtils.isRawFile(path)) {
            deleteSidecar = false;
        } else {
            sidecarPath = ImageUtils.getCacheDir(path) + "/" + sidecarFile.getName();
            if(ImageUtils.isRawFile(path)) {
                // scan the start of the raw file for the embedded xpacket
                byte[] openMarker = toBytes("<?xpacket");
                byte[] guidMarker = toBytes("W5M0MpCehiHzreSzNTczkc9d");
                byte[] closeMarker = toBytes("<?xpacket");
                byte[] tagEnd = toBytes(">");

                File file = new File(path);
                // Only the first 300 KB (307200 bytes) are scanned. Smaller files are read whole.
                long maxLength = 1024 * 300, fileLength = file.length(), xmpLength;
                xmpLength = fileLength >= maxLength ? maxLength : fileLength;
                int newStart, newEnd = Integer.MAX_VALUE;
                byte[] src = new byte[(int)xmpLength];

                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    fileInputStream.read(src);
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // the packet starts at the first xpacket; after the guid, the closing xpacket marks the end
                newStart = find(openMarker, openMarker.length - 1, src, (int) xmpLength, 0, 0);

                // find returns Integer.MAX_VALUE when there is no match.
                if (newStart != Integer.MAX_VALUE) {
                    // The second marker must lie within 32 bytes past its own length after the
                    // packet start.
                    int guidPos = find(guidMarker, guidMarker.length - 1, src, guidMarker.length + newStart + 32, newStart, 0);
                    int closingPacket;
                    // The closing tag is searched from the marker onward, so the opening xpacket
                    // is not matched again. Without the marker or the closing tag, newEnd stays
                    // Integer.MAX_VALUE and the packet counts as not found.
                    if (guidPos != Integer.MAX_VALUE) closingPacket = find(closeMarker, closeMarker.length - 1, src, (int) xmpLength, guidPos, 0);
                    else closingPacket = Integer.MAX_VALUE;

                    // now move forward until we find the next occurrence of '>'
                    if (closingPacket != Integer.MAX_VALUE) newEnd = find(tagEnd, tagEnd.length - 1, src, closingPacket + 32, closingPacket, 0);
                    // If no '>' follows within 32 bytes of the closing tag, the whole packet is
                    // treated as not found.
                    if (newEnd == Integer.MAX_VALUE) newStart = Integer.MAX_VALUE;
                }

                // if everything went ok, write to the sidecar
                if (newStart < Integer.MAX_VALUE) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(sidecarPath);
                        // The end offset is inclusive. Start 100 and end 2099 write 2000 bytes.
                        outputStream.write(src, newStart, newEnd - newStart + 1);
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // extract xmp from the non-raw image file
                String[] options = buildArgs(new String[] {"readxmpfromjpeg", path, sidecarPath});
                // Non-RAW images are extracted into the cache path by the inherited XMPRW.
                XMPRW(options);
                finalizeFile(sidecarPath);
            }
        }

        // No file after extraction means no packet was found. Import reports this IOException as
        // missing XMP.
        if(!AppUtils.fileExists(sidecarPath)) throw new IOException();

        InputStream is = new FileInputStream(new File(sidecarPath));
        XMPMetaImpl xmpMeta;
        try {
            xmpMeta = (XMPMetaImpl) XMPMetaFactory.parse(is);
        } catch (XMPException e) {
            // corrupt data: the stream is closed and a copy extracted to cache goes as well
            is.close();
            if(deleteSidecar) new File(sidecarPath).delete();
            throw e;
        }
        is.close();

        // if a sidecar has been extracted to cache, delete it
        if(deleteSidecar) {
            // The parsed data is already in memory, so deleting the file only removes the cached
            // copy.
            try { new File(sidecarPath).delete(); } catch (Exception e) { return null; }
        }

        return xmpMeta;
    }

    /**
     * Shared by all exports. Null means write beside each image; otherwise a folder path ending in
     * a separator.
     */
    public static String outputFolder;
    /**
     * "/a/photo.jpg" becomes "/a/photo.xmp". Returns "" when there is no '.' after the last '/',
     * as in "/a.b/photo", or when the path is null.
     */
    public static String sidecarPath(String imagePath) {
        int i;
        String result = "";
        try {
            i = imagePath.lastIndexOf('.');
            if(i > imagePath.lastIndexOf('/')) result = imagePath.substring(0, i) + ".xmp";
        } catch (Exception e) { }
        return result;
    }
}
