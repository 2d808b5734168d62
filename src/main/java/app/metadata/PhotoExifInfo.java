/*
 * Gathers a photo's shooting data and its user metadata into one object, and can also write the
 * shooting data back and draw a histogram chart. load() takes the shooting data from a cached
 * sidecar, or else from the raw reader or ExifInterface. It turns that data into display strings
 * and caches them, then takes title, caption, tags, rating and label from the metadata store.
 * save() reverses the display formats for date, exposure, aperture and focal length, writes them
 * to the image and then refreshes the sidecar. getHistogram() builds a chart from the thumbnail
 * once and keeps it both in a field and as a PNG.
 */
package app.metadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;

import app.filetask.ImageUtils;

import app.settings.Settings;

import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.RawImageEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * EXIF-style properties of one photo plus its stored title, caption, tags, rating and label. The
 * EXIF values are cached in a sidecar file.
 */
public class PhotoExifInfo
{
  /**
   * The logical path as given. The image and sidecar actually read may be its paired primary file,
   * while the metadata store is queried with this path.
   */
  public String path;
  public String fileName;
  public String dateTime;
  public String exposure;
  public String aperture;
  public String iso;
  public String flash;
  public String title;
  public String caption;
  public String tags;
  public String focalLength;
  public String cameraModel;
  public Bitmap histogram;
  /**
   * rating and colorLabel keep their defaults of 0 and null unless readMeta loads them.
   */
  public int rating;
  public PhotoMeta.ColorLabel colorLabel;
  /**
   * Width and height are kept as text: decimal numbers after a raw read, whatever the tags or
   * sidecar held otherwise, and "" when unknown.
   */
  public String width;
  public String height;

  /**
   * Returns "" when the width is empty or either side is "0"; otherwise a string like "4000x3000".
   */
  public String resolutionText() {
    if (width.length() == 0 || width.equals("0") || height.equals("0"))
      return "";
    else
      return width + "x" + height;
  }

  /**
   * Only the EXIF fields start as ""; title, caption and tags stay null.
   */
  public PhotoExifInfo() {
    super();
    dateTime = "";
    exposure = "";
    aperture = "";
    iso = "";
    flash = "";
    focalLength = "";
    cameraModel = "";
    width = "";
    height = "";
  }

  /**
   * load() itself throws no checked exception; failures are printed and leave fields empty.
   */
  public PhotoExifInfo(String path) throws IOException {
    super();
    load(path, true, true);
  }

  /**
   * Without readExif, the EXIF string fields stay null.
   */
  public PhotoExifInfo(String path, boolean readExif, boolean readMeta) throws IOException {
    super();
    load(path, readExif, readMeta);
  }

  /**
   * Can be called again on an existing object; fields that the chosen flags don't touch keep their
   * previous values.
   */
  public final void load(String path, boolean readExif, boolean readMeta) {
    this.path = path;
    // A path with no '/' yields a single part, so fileName is then the whole path.
    String[] parts = path.split("/");
    // The last path segment, e.g. "/a/b/c.jpg" gives "c.jpg".
    fileName = parts[parts.length - 1];

    if (readExif) {
      // The sidecar, raw and EXIF reads all use the physical file, not path.
      String physical = Settings.pairRawJpeg ? ImageUtils.getPrimaryPath(path) : path;
      SidecarFile sidecar = new SidecarFile();
      File sidecarFile = sidecar.getExifFile(physical);
      PhotoExifInfo cached = null;
      // An existing sidecar replaces EXIF reading entirely. It has no flash key, so flash comes
      // out "".
      if (sidecarFile.exists()) {
        // The no-argument constructor sets every EXIF field to "", so a tag missing from the
        // sidecar reads back as "" rather than null.
        cached = new PhotoExifInfo();
        FileReader reader = null;
        try {
          XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
          XmlPullParser xpp = factory.newPullParser();
          reader = new FileReader(sidecarFile);
          xpp.setInput(reader);
          int type = xpp.getEventType();
          String key = "";
          // key holds the latest start tag name, so each TEXT event goes to the field of its
          // enclosing tag.
          while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG)
              key = xpp.getName();
            if (type == XmlPullParser.TEXT)
              switch (key) {
                case "datetime":
                  cached.dateTime = xpp.getText();
                  break;
                case "exposure":
                  cached.exposure = xpp.getText();
                  break;
                case "aperture":
                  cached.aperture = xpp.getText();
                  break;
                case "iso":
                  cached.iso = xpp.getText();
                  break;
                case "focallength":
                  cached.focalLength = xpp.getText();
                  break;
                case "cameramodel":
                  cached.cameraModel = xpp.getText();
                  break;
                case "width":
                  cached.width = xpp.getText();
                  break;
                case "height":
                  cached.height = xpp.getText();
                  break;
              }
            type = xpp.next();
          }
        } catch (Exception e) {
          // After a parse failure, cached is still non-null, so whatever was read before the
          // failure is used.
          e.printStackTrace();
        } finally {
          // Closing here covers both the normal end of the document and a parse failure.
          try { if (reader != null) reader.close(); } catch (IOException ignored) {}
        }
      }
      if (cached != null) {
        dateTime = cached.dateTime;
        cameraModel = cached.cameraModel;
        iso = cached.iso;
        flash = cached.flash;
        exposure = cached.exposure;
        aperture = cached.aperture;
        focalLength = cached.focalLength;
        width = cached.width;
        height = cached.height;
      }
      else {
        // rawChecked decides whether the ExifInterface branch runs. unreadable records an
        // IOException so that nothing partial is cached.
        boolean rawChecked = false;
        boolean unreadable = false;
        // The source date pattern; the raw branch swaps it before the shared conversion below.
        String mask = "yyyy:MM:dd HH:mm:ss";
        try {
          if (ImageUtils.isRawFile(physical)) {
            rawChecked = true;
            // The raw reader fills seven strings in the order assigned below. Width and height
            // come from rawInfo positions 7 and 8.
            String[] fields = new String[7];
            int[] rawInfo = RawImageEngine.readRawInfo(physical, fields, false);

            dateTime = fields[0];
            cameraModel = fields[1];
            iso = fields[2];
            flash = fields[3];
            exposure = fields[4];
            aperture = fields[5];
            focalLength = fields[6];
            width = String.format("%d", rawInfo[7]);
            height = String.format("%d", rawInfo[8]);
            // Raw files carry no title, caption or tags; readMeta overwrites these.
            caption = "";
            title = "";
            tags = "";

            // Each raw string may be null or padded, so all nine fields end up trimmed or "",
            // never null.
            if (dateTime == null)
              dateTime = "";
            else
              dateTime = dateTime.trim();

            if (exposure == null)
              exposure = "";
            else
              exposure = exposure.trim();

            if (aperture == null)
              aperture = "";
            else
              aperture = aperture.trim();

            if (iso == null)
              iso = "";
            else
              iso = iso.trim();

            if (flash == null)
              flash = "";
            else
              flash = flash.trim();

            if (focalLength == null)
              focalLength = "";
            else
              focalLength = focalLength.trim();

            if (cameraModel == null)
              cameraModel = "";
            else
              cameraModel = cameraModel.trim();

            if (width == null)
              width = "";
            else
              width = width.trim();

            if (height == null)
              height = "";
            else
              height = height.trim();

            // Raw dates use this pattern instead of the EXIF one.
            mask = "E MMM d HH:mm:ss yyyy";
          }
          if (!rawChecked) {
            // An IOException from opening or reading goes to the handler below, keeping the fields
            // read so far.
            ExifInterface exif = new ExifInterface(physical);

            // The date arrives in the EXIF pattern held in mask, which the conversion after the
            // catch parses.
            dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime == null)
              dateTime = "";

            exposure = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);

            if (exposure != null) {
              try {
                float et = Float.parseFloat(exposure);
                // Exposures of 0.2 s or more show as seconds with a ", shorter ones as a
                // reciprocal: 0.5 gives 0.5" and 0.004 gives 1/250. Non-numeric text is kept as
                // is.
                exposure =
                    et >= 0.2 ? Float.toString(et) + '"' : "1/" + Integer.toString(Math.round(1 / et));
              } catch (NumberFormatException e) {
                // don't care
              }
            } else
              exposure = "";

            aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
            // For example, "2.8" becomes "f/2.8"; save() strips the prefix again.
            aperture = aperture == null ? "" : "f/" + aperture;

            // ISO, flash, model, width and height are kept as raw tag text; only null is turned
            // into "".
            iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            if (iso == null)
              iso = "";

            flash = exif.getAttribute(ExifInterface.TAG_FLASH);
            if (flash == null)
              flash = "";

            focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            if (focalLength == null)
              focalLength = "";
            else {
              // Rational text: "50/1" gives "50.0 mm" and "35" gives "35.0 mm". An unparsable
              // denominator counts as 1. String.format uses the default locale, so the decimal
              // mark may be a comma.
              String[] fl = focalLength.split("/");
              if (fl.length <= 0)
                focalLength = "";
              else {
                try {
                  double x = Double.parseDouble(fl[0]);
                  double y = 1.0;
                  if (fl.length > 1)
                    try {
                      y = Double.parseDouble(fl[1]);
                    }
                    catch (Exception e) {}
                  focalLength = String.format("%.1f mm", x / y);
                }
                catch (Exception e) {focalLength = "";}
              }
            }

            cameraModel = exif.getAttribute(ExifInterface.TAG_MODEL);
            if (cameraModel == null)
              cameraModel = "";
            width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            if (width == null)
              width = "";
            height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            if (height == null)
              height = "";
          }
        } catch (IOException e) {
          e.printStackTrace();
          // In the raw branch dateTime may already hold a date; otherwise it may still be null,
          // and the conversion below needs a non-null string.
          if (dateTime == null)
            dateTime = "";
          // The file could not be opened, so nothing was read: the fields stay empty, as for a
          // photo without EXIF, and nothing is cached.
          exposure = aperture = iso = flash = focalLength = cameraModel = width = height = "";
          unreadable = true;
        }
        // Converts the date to "dd MMM yyyy HH:mm:ss", the same pattern save() parses back. An
        // empty or unparsable date becomes "". The source date is read with English day and month
        // names, as dcraw writes them, whatever the device's locale.
        try {
          SimpleDateFormat sdf = new SimpleDateFormat(mask, Locale.US);
          Date date = sdf.parse(dateTime);
          // The output format uses the default locale, the same one save() parses with, so month
          // names round-trip on the same device.
          sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
          dateTime = sdf.format(date);
        } catch (ParseException ignored) {
          dateTime = "";
        }
        // Only freshly read values get cached. A failed write is ignored and just means rereading
        // next time.
        try {
          if (!unreadable)
            sidecar.writeExif(physical, this);
        } catch (Exception e) {
        }
      }

    }
    // Stored values override the empty raw defaults set above.
    if (readMeta) {
      // The store is queried with the logical path, unlike the sidecar and EXIF reads, which use
      // the physical file.
      PhotoMeta stored = MetadataStore.getInstance().loadMeta(path);
      title = stored.title;
      caption = stored.caption;
      tags = stored.tags;
      rating = stored.rating;
      colorLabel = stored.colorLabel;
    }
  }

  /**
   * Copies only the user-editable fields.
   */
  public PhotoMeta toRecord() {
    // angle is not copied, so the record's rotation stays 0.
    PhotoMeta record = new PhotoMeta();
    record.title = this.title;
    record.caption = this.caption;
    record.tags = this.tags;
    record.rating = this.rating;
    record.colorLabel = this.colorLabel;
    return record;
  }

  /**
   * Returns an RGB histogram chart of the thumbnail, not the image itself. It is built once, saved
   * as a PNG beside the thumbnail and reused by later calls.
   */
  public Bitmap getHistogram() {

    // Once the field is set it is returned as is, so a changed thumbnail goes unnoticed until
    // histogram is cleared or the object is rebuilt.
    if (histogram == null) {
      // With defaultScale 1 this gives chartWidth = 300 and chartHeight = 200.
      int chartWidth = (int) (ImageUtils.defaultScale * 200);
      chartWidth += chartWidth / 2;
      String thumbPath = ImageUtils.getThumbPath(path, true);
      int chartHeight = chartWidth * 2 / 3;
      String histPath = ImageUtils.getHistogramPath(thumbPath);
      Bitmap chart = null;
      // A missing PNG and one that fails to decode both leave chart null and fall through to
      // drawing a new chart.
      if (!AppUtils.fileExists(histPath)) {
        chart = null;
      }
      else {
        chart = BitmapFactory.decodeFile(histPath);
      }

      if (chart != null)
      {
        histogram = chart;
        return histogram;
      }


      // createBitmap needs both sides positive. Because of int truncation, (int)(defaultScale *
      // 200) must be at least 2, since a width of 1 gives a height of 0.
      chart = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setTextSize(16);
      paint.setAntiAlias(true);
      paint.setTypeface(Typeface.MONOSPACE);
      Canvas canvas = new Canvas(chart);
      // The 0x55 alpha lets what lies under the chart show through. The same paint then draws the
      // grid lines, which stack as a darker gray on the background.
      final int transGray = 0x55333333;
      paint.setColor(transGray);
      canvas.drawRect(0, 0, chartWidth, chartHeight, paint);
      // Grid lines at the quarters: 75, 150 and 225 for chartWidth = 300.
      for(int i = 1; i <= 3; i++) {
        // The product is divided as ints, so each x position is truncated to a whole pixel.
        float x = chartWidth * i / 4;
        canvas.drawLine(x, 0, x, chartHeight, paint);
      }

      Bitmap bm = ImageUtils.decodeSafely(thumbPath, null);
      // If the thumbnail can't be decoded, the bare grid is returned and not saved, so a later
      // call tries again.
      if (bm == null)
      {
        histogram = chart;
        return histogram;
      }

      int w = bm.getWidth();
      int h = bm.getHeight();
      // Every thumbnail pixel is counted once per channel, so each channel's bins sum to w * h
      // before clipping.
      int size = w * h;
      int[] pixels = new int[size];
      bm.getPixels(pixels, 0, w, 0, 0, w, h);

      {
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];

        // Alpha is ignored: a transparent pixel counts by its colour bits like any other pixel.
        for (int p = 0; p < size; p++) {
          int c = pixels[p];

          int rc = Color.red(c);
          int gc = Color.green(c);
          int bc = Color.blue(c);

          r[rc] += 1;
          g[gc] += 1;
          b[bc] += 1;
        }

        // Bins above the peak are cut so one spike doesn't flatten the rest; max then scales the
        // clipped bins to full height.
        int clip = ImageUtils.findHistogramPeak(r, g, b);

        // max is taken over the clipped bins of all three channels, so the tallest column reaches
        // exactly chartHeight and none goes past it.
        int max = 0;

        for( int i = 0; i < 256; i++ )
        {
          if( r[ i ] > clip )
            r[ i ] = clip;

          if( g[ i ] > clip )
            g[ i ] = clip;

          if( b[ i ] > clip )
            b[ i ] = clip;
        }

        for( int i = 0; i < 256; i++ )
        {
          if( r[ i ] > max )
            max = r[ i ];
        }

        for( int i = 0; i < 256; i++ )
        {
          if( g[ i ] > max )
            max = g[ i ];
        }

        for( int i = 0; i < 256; i++ )
        {
          if( b[ i ] > max )
            max = b[ i ];
        }

        // each column is stacked: the part shared by all channels in gray,
        // then the part shared by the two higher channels, then the highest channel alone
        for( int i = 0; i < 256; i++ )
        {
          // Trace for r=10, g=30, b=20: the first branch makes blue the other colour and green the
          // top; then mid=20 with blue as midColor. The column is gray up to 10, cyan from 10 to
          // 20 and green from 20 to 30.
          int low = r[ i ];
          int second = g[ i ];
          int third = b[ i ];
          int topColor = 0xffff0000;
          int otherColor;

          // Orders the three counts so that low <= mid <= second, tracking which channel owns the
          // mid band and which owns the top.
          if( low < second )
          {
            if( third >= low )
              otherColor = 0xff0000ff;
            else
            {
              low = b[ i ];
              third = r[ i ];
              otherColor = 0xffff0000;
            }
            topColor = 0xff00ff00;
          }
          else if( second < third )
          {
            // Trace for r=30, g=10, b=20: low=10 and second=30 with blue as other and red as top,
            // then mid=20. The column is gray to 10, magenta to 20 and red to 30.
            low = g[ i ];
            second = r[ i ];
            otherColor = 0xff0000ff;
          }
          else
          {
            low = b[ i ];
            third = r[ i ];
            otherColor = 0xffff0000;
            topColor = 0xff00ff00;
          }

          // When the two upper counts tie, the else branch sets mid to second and the top band
          // gets zero height.
          int midColor;
          int mid;

          if( third < second )
          {
            midColor = otherColor;
            mid = third;
          }
          else
          {
            midColor = topColor;
            mid = second;
            topColor = otherColor;
            second = third;
          }

          float fhe = (float) chartHeight;
          float fmax = (float) max;

          // Bin i starts at chartWidth*i/256, spreading the 256 bins over the width; bin 255 lands
          // just short of the right edge.
          float xp = (float) chartWidth * (float) i / 256f;
          // Heights scale by chartHeight/max, measured up from the bottom edge.
          float top = fhe - low * fhe / fmax;

          paint.setColor(0xff888888);
          // y grows downward, so each band runs from a lower y value on screen upward to a smaller
          // one.
          canvas.drawLine(xp, chartHeight, xp, top, paint);
          float drawTop = top - (mid - low) * fhe / fmax;

          // Adding two opaque colors overflows the alpha byte: red + green gives 0xfeffff00
          // (yellow), red + blue gives 0xfeff00ff, and green + blue gives 0xfe00ffff.
          paint.setColor(midColor + topColor);
          canvas.drawLine(xp, top, xp, drawTop, paint);

          paint.setColor(topColor);
          canvas.drawLine(xp, drawTop, xp, drawTop - (second - mid) * fhe / fmax, paint);
        }
      }

      try {
        // Overwrites any existing file at histPath; only a fully drawn chart reaches this point.
        FileOutputStream out = new FileOutputStream(histPath);
        // PNG ignores the quality value. A failed save only means the chart is rebuilt next time.
        try {
          chart.compress(Bitmap.CompressFormat.PNG, 85, out);
        } finally {
          out.close();
        }
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }

      histogram = chart;
    }

    return histogram;
  }

  /**
   * Writes the EXIF fields back to path and refreshes the sidecar only if that write succeeds.
   * Like load(), it uses the physical file of a paired path.
   */
  public void save() {
    String physical = Settings.pairRawJpeg ? ImageUtils.getPrimaryPath(path) : path;

    try {
      ExifInterface exif = new ExifInterface(physical);


      // Converts back from the display pattern that load() produces. An unparsable date leaves the
      // tag untouched.
      if (dateTime != null && dateTime.length() > 0) {
        String inputPattern = "dd MMM yyyy HH:mm:ss";
        // Both formats use the default locale, matching the output format of load().
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        String outputPattern = "yyyy:MM:dd HH:mm:ss";
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
        String str = "";
        try {
          Date date = inputFormat.parse(dateTime);
          str = outputFormat.format(date);
        }
        catch( ParseException ignored ) {}
        // str stays "" when parsing fails, and that is what skips the write.
        if (str.length() > 0)
          exif.setAttribute(ExifInterface.TAG_DATETIME, str);
      }

      if (exposure != null && exposure.length() > 0) {
        // ExifInterface takes this tag in seconds as a decimal: "1/125.0 sec" (RAW), "1/250" and
        // 0.5" as load() shows them are written as "0.008", "0.004" and "0.5".
        String[] ex = exposure.replace("sec", "").replace("\"", "").trim().split("/");
        // Text that doesn't parse falls back to the original exposure string, which is written
        // unchanged.
        String str = exposure;
        try {
          str = Double.toString(Double.parseDouble(ex[0]) / (ex.length > 1 ? Double.parseDouble(ex[1]) : 1.0));
        }
        catch( NumberFormatException ignored ) {}
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, str);
      }

      if (aperture != null && aperture.length() > 0) {
        // The trimmed text is used only when there is no "f/"; with the prefix, the substring
        // after it is written untrimmed.
        String str = aperture.trim();
        // For example, "f/2.8" is written as "2.8".
        int i = aperture.indexOf("f/");
        if (i >= 0)
          str = aperture.substring(i + 2);
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, str);
      }

      // ISO and model are written as held; flash, width and height are never written back.
      if (iso != null && iso.length() > 0)
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, iso);

      if (cameraModel != null && cameraModel.length() > 0)
        exif.setAttribute(ExifInterface.TAG_MODEL, cameraModel);

      if (focalLength != null && focalLength.length() > 0) {
        // The tag is a rational: "50.0 mm" as load() shows it (the decimal mark may be a comma)
        // is written as "500/10".
        String str = focalLength.replace("mm", "").replace(',', '.').trim();
        try {
          str = Math.round(Double.parseDouble(str) * 10) + "/10";
        }
        catch( NumberFormatException ignored ) {}
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, str);
      }

      // Nothing reaches the image until this call, so an exception before it leaves the file as it
      // was.
      exif.saveAttributes();
    } catch (IOException e) {
      e.printStackTrace();
      // Returning here keeps the sidecar from caching values that the image did not take.
      return;
    }
    try {
      SidecarFile sidecar = new SidecarFile();
      // The sidecar gets this object's display strings, the form load() reads back, not the
      // converted tag values.
      sidecar.writeExif(physical, this);
    }
    catch( Exception e ) { }


  }

}
