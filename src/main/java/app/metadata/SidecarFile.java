/*
 * Writes an image's EXIF values into a sidecar file at <cache dir>/<image file name>.exif, where
 * the cache directory comes from ImageUtils.getCacheDir. getExifFile only computes that path.
 * writeExif creates the directory if it is missing, serializes the eight fields into XML and
 * writes the whole text to the file. The static block loads a native library the first time the
 * class is used.
 */
package app.metadata;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import app.filetask.ImageUtils;

/**
 * Writes the EXIF values of an image as XML into a ".exif" file
 * that lives in the image's cache directory.
 */

public class SidecarFile {
  static {
    System.loadLibrary("slingshot");
  }

  public static SidecarFile instance = null;
  public String exifSuffix = ".exif";

  public File getExifFile(String imgFilePath) {
    String exifDirName = ImageUtils.getCacheDir(imgFilePath);
    File imgFile = new File(imgFilePath);
    String exifFileName = exifDirName+"/"+imgFile.getName()+exifSuffix;
    File exifFile = new File(exifFileName);
    return exifFile;
  }

  public void writeExif(String imgFilePath, PhotoExifInfo meta) {
    String exifDirName = ImageUtils.getCacheDir(imgFilePath);
    File thumbDir = new File(exifDirName);
    if (! thumbDir.exists()) {
      thumbDir.mkdirs();
    }
    String exifFileName = thumbDir.getAbsolutePath()+"/"+
      (new File(imgFilePath)).getName()+exifSuffix;
    File exifFile = new File(exifFileName);
    // HashMap iteration order is not fixed, so the order of the elements in the file can vary;
    // readers should look them up by tag name.
    Map<String,String> exifVals = new HashMap<String,String>();
    exifVals.put("datetime", meta.dateTime);
    exifVals.put("exposure", meta.exposure);
    exifVals.put("aperture", meta.aperture);
    exifVals.put("iso", meta.iso);
    exifVals.put("focallength", meta.focalLength);
    exifVals.put("cameramodel", meta.cameraModel);
    exifVals.put("width", meta.width);
    exifVals.put("height", meta.height);

    Iterator it = exifVals.entrySet().iterator();
    
    // Each entry becomes one element holding its value as text, and the elements are written one
    // after another with no enclosing element.
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try {
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", true);
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        serializer.startTag("", (String)entry.getKey());
        serializer.text((String)entry.getValue());
        serializer.endTag("", (String)entry.getKey());
      }
      serializer.endDocument();
      // The XML is built fully in memory first, so the file is only opened and overwritten after
      // serialization has finished.
      String exifXMLStr = writer.toString();
      BufferedWriter fileWriter = new BufferedWriter(new FileWriter(exifFile));
      try {
        fileWriter.write(exifXMLStr);
      } finally {
        // Closes the file even if write throws; the outer catch then ignores that IOException.
        fileWriter.close();
      }
    }
    catch (java.io.IOException e) {}
  }

}
