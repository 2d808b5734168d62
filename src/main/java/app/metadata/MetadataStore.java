/*
 * loadMeta parses a .meta file into a PhotoMeta after moving an older-named file to the current
 * name; writeField and writeAll load that record, change it and rewrite the whole file under LOCK,
 * and only after a successful save update LibraryDatabase and, for writeField, start an XMP export
 * when ctx is given. save always writes all six elements, so every reload finds each field.
 */
package app.metadata;

import android.content.Context;
import android.util.Xml;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.main.XmpUtils;
import app.settings.Settings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The user metadata of each image (title, caption, tags, rating, colour label, rotation), kept as
 * a small XML file "&lt;cache dir&gt;/&lt;image name&gt;.meta" in the image's cache mirror:
 * <pre>&lt;meta&gt;&lt;title&gt;..&lt;/title&gt;&lt;caption&gt;..&lt;/caption&gt;&lt;tags&gt;..&lt;/tags&gt;
 * &lt;rating&gt;3&lt;/rating&gt;&lt;labels&gt;red&lt;/labels&gt;&lt;angle&gt;90&lt;/angle&gt;&lt;/meta&gt;</pre>
 * Writes given a Context also keep the library database in step, and a field written by the user
 * is exported to XMP when Settings.autoExportXmp is on.
 */
public class MetadataStore {

    /** The stored fields; each name is also the element name in the .meta file. */
    public enum MetaField { title, caption, tags, rating, labels, angle }

    /**
     * Created on the first getInstance call.
     */
    public static MetadataStore instance;

    /** Serialises read-modify-write of the .meta files between the UI and background tasks. */
    private static final Object LOCK = new Object();

    /**
     * All state is in the files and LOCK is static, so even separate instances read, write and
     * lock alike.
     */
    public MetadataStore() {
    }

    public static MetadataStore getInstance() {
        if (instance == null) {
            instance = new MetadataStore();
        }
        return instance;
    }

    /** "/a/b/photo.jpg" gives "&lt;cache&gt;/a/b/photo.jpg.meta" (the folder is created). */
    public File getMetaFile(String path) {
        // The mirror folder comes from ImageUtils.getCacheDir and the name keeps the full image
        // name, extension included.
        return new File(ImageUtils.getCacheDir(path) + "/" + new File(path).getName() + ".meta");
    }

    /** The meta file of path, its folder made ready for writing. */
    public File prepareMetaFile(String path) throws IOException {
        File file = getMetaFile(path);
        File dir = file.getParentFile();
        // isDirectory is tested first because mkdirs also returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return file;
    }

    /**
     * The meta file of path. A file left under the former name without the image's extension
     * ("photo.meta" for "photo.jpg") is first moved to the current name, unless that one exists.
     */
    public File migrateMetaFile(String path) {
        File file = getMetaFile(path);
        // Migration runs only while the current name is missing, so an existing new file is never
        // overwritten.
        if (!file.exists()) {
            File old = new File(file.getParentFile(),
                    ImageUtils.stripExtension(new File(path).getName()) + ".meta");
            if (old.isFile()) {
                // If the rename fails the returned file still does not exist, and loadMeta falls
                // back to the defaults.
                old.renameTo(file);
            }
        }
        return file;
    }

    /** Never null: fields missing from the file (or a missing file) give "", 0 and none. */
    public PhotoMeta loadMeta(String path) {
        PhotoMeta meta = new PhotoMeta();
        meta.title = "";
        meta.colorLabel = PhotoMeta.ColorLabel.none;
        File file = migrateMetaFile(path);
        if (!file.exists()) {
            return meta;
        }
        Reader reader = null;
        try {
            reader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            // key holds the open element's name; clearing it at each end tag keeps whitespace
            // between elements from being stored in a field.
            String key = null;
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    key = parser.getName();
                } else if (type == XmlPullParser.END_TAG) {
                    key = null;
                } else if (type == XmlPullParser.TEXT && key != null) {
                    // Text inside the meta element itself arrives with key "meta", which setValue
                    // ignores since it names no MetaField.
                    setValue(meta, key, parser.getText());
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // A parse error keeps whatever fields were read before it, so a half-broken file still
            // yields partial values.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
        return meta;
    }

    public PhotoMeta.ColorLabel readLabel(String path) {
        return loadMeta(path).colorLabel;
    }

    public int readAngle(String path) {
        return loadMeta(path).angle;
    }

    /**
     * Stores one field: a String for title/caption/tags, an Integer for rating/angle, a
     * ColorLabel for labels. With a Context the library row follows, and the image's XMP is
     * exported when auto export is on.
     */
    public boolean writeField(String path, MetaField field, Object value, Context ctx) {
        PhotoMeta meta;
        // Load, change and save happen under one lock, so two writers changing, say, rating and
        // labels of one image both survive instead of the second save dropping the first change.
        synchronized (LOCK) {
            meta = loadMeta(path);
            switch (field) {
                // value must match the field's type; otherwise the cast throws ClassCastException
                // out of writeField.
                case title: meta.title = (String) value; break;
                case caption: meta.caption = (String) value; break;
                case tags: meta.tags = (String) value; break;
                case rating: meta.rating = (Integer) value; break;
                case labels: meta.colorLabel = (PhotoMeta.ColorLabel) value; break;
                case angle: meta.angle = (Integer) value; break;
            }
            if (!save(path, meta)) {
                // Returning here leaves the lock; the database and XMP steps are skipped when the
                // file could not be written.
                return false;
            }
        }
        if (ctx != null) {
            LibraryDatabase db = LibraryDatabase.getInstance(ctx);
            // title and angle live only in the file; the other fields are mirrored into the
            // library row.
            switch (field) {
                case caption: db.setCaption(path, meta.caption); break;
                case tags: db.setKeywords(path, meta.tags); break;
                case rating: db.setRating(path, meta.rating); break;
                case labels: db.setLabel(path, meta.colorLabel); break;
                default: break;
            }
            // Rotation alone is never exported; the full merged record goes to the XMP task, not
            // just the changed field.
            if (Settings.autoExportXmp && field != MetaField.angle) {
                ArrayList<String> list = new ArrayList<>();
                list.add(path);
                XmpUtils.runXmpTask(ctx, true, list, meta, true);
            }
        }
        return true;
    }

    /**
     * Stores every field m carries (null fields and a rating of -1 keep the stored values; the
     * angle is kept), as XMP import does, and updates the library row when ctx is given.
     */
    public boolean writeAll(String path, PhotoMeta m, Context ctx) {
        PhotoMeta meta;
        synchronized (LOCK) {
            meta = loadMeta(path);
            // null and a rating of -1 mean keep; a rating of 0 is stored and clears it, so
            // m.rating 0 over a stored 4 gives 0.
            if (m.title != null) meta.title = m.title;
            if (m.caption != null) meta.caption = m.caption;
            if (m.tags != null) meta.tags = m.tags;
            if (m.rating > -1) meta.rating = m.rating;
            if (m.colorLabel != null) meta.colorLabel = m.colorLabel;
            if (!save(path, meta)) {
                return false;
            }
        }
        if (ctx != null) {
            // The library row gets the merged record, so values kept from the file are written
            // too.
            LibraryDatabase.getInstance(ctx).updateMetadata(path, meta);
        }
        return true;
    }

    /** "a, ,b ,, c" gives "a, b, c": split on ',', trimmed, empties dropped, joined by ", ". */
    public static String normalizeTags(String tags) {
        StringBuilder sb = new StringBuilder();
        // tags must not be null, and input with only commas or spaces, such as " , ,", gives an
        // empty string.
        for (String t : tags.split(",")) {
            t = t.trim();
            if (t.length() == 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(t);
        }
        return sb.toString();
    }

    private static void setValue(PhotoMeta meta, String key, String text) {
        MetaField field;
        try {
            // Element names must match a MetaField name exactly, case included; anything else is
            // skipped.
            field = MetaField.valueOf(key);
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (field) {
            case title: meta.title = text; break;
            case caption: meta.caption = text; break;
            case tags: meta.tags = text; break;
            // Non-numeric text stores 0, through parseInt below.
            case rating: meta.rating = parseInt(text.trim()); break;
            case angle: meta.angle = parseInt(text.trim()); break;
            case labels:
                try {
                    meta.colorLabel = PhotoMeta.ColorLabel.valueOf(text.trim());
                } catch (IllegalArgumentException e) {
                    // An unknown label name falls back to none rather than failing the whole load.
                    meta.colorLabel = PhotoMeta.ColorLabel.none;
                }
                break;
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean save(String path, PhotoMeta meta) {
        Writer writer = null;
        try {
            File file = prepareMetaFile(path);
            XmlSerializer serializer = Xml.newSerializer();
            // FileWriter truncates the file, so each save rewrites every field from meta.
            writer = new FileWriter(file);
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "meta");
            writeTag(serializer, MetaField.title, meta.title);
            writeTag(serializer, MetaField.caption, meta.caption);
            writeTag(serializer, MetaField.tags, meta.tags);
            writeTag(serializer, MetaField.rating, Integer.toString(meta.rating));
            // A null label is written as none, so a reload always finds a valid label.
            writeTag(serializer, MetaField.labels,
                    (meta.colorLabel == null ? PhotoMeta.ColorLabel.none : meta.colorLabel).toString());
            writeTag(serializer, MetaField.angle, Integer.toString(meta.angle));
            serializer.endTag("", "meta");
            serializer.endDocument();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // false lets writeField and writeAll skip their database and XMP steps.
            return false;
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static void writeTag(XmlSerializer serializer, MetaField field, String value)
            throws IOException {
        serializer.startTag("", field.name());
        // null is written as empty text, so the element is always present.
        serializer.text(value == null ? "" : value);
        serializer.endTag("", field.name());
    }
}
