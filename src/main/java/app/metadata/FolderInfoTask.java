/*
 * Counts the images in folderPath through ImageUtils and builds a StringHolder from the count. It
 * posts the holder as Message.obj to the handler, so the binding happens on that handler's thread.
 * With showDetails, owner.context must already be set, because the string resources are read from
 * it.
 */
package app.metadata;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.filetask.ImageUtils;

/**
 * A Runnable that looks up images and subfolders in a provided directory.
 * 
 */
public class FolderInfoTask implements Runnable {

  public final FolderInfoCache owner;
  public final String folderPath;
  public final boolean showDetails;  
  public final Handler handler;

  public FolderInfoTask(FolderInfoCache owner, String fullPath, boolean showDetails, Handler handler) {
    this.owner = owner;
    this.folderPath = fullPath;
    this.showDetails = showDetails;
    this.handler = handler;
  }

  public void run() {
    StringHolder info = new StringHolder();
    String folderPath = this.folderPath;
    boolean showDetails = this.showDetails;
    Context context = owner.context;
    
    int numImages = ImageUtils.listAllImages(folderPath, false).size();
    if (showDetails) {
      long lastModified = new File(folderPath).lastModified();
      // The pattern gives a standalone month abbreviation, a two-digit day and a four-digit year,
      // in the default locale.
      String timestamp = new SimpleDateFormat("LLL dd, yyyy").format(new Date(lastModified));
      Resources resources = context.getResources();
      String imgsStr = resources.getString(R.string.folder_info_images);
      String subFolStr = resources.getString(R.string.folder_info_subfolders);        
      // With 12 images and 3 subfolders the text is the timestamp, a newline, the formatted image
      // count, ", " and the formatted subfolder count. With 0 subfolders it stops after the image
      // count.
      String text = timestamp + "\n" + String.format(imgsStr, numImages);
      int numSubFolders = ImageUtils.listSubdirectories(folderPath, false).size();
      if (numSubFolders > 0) {
        StringBuilder s = new StringBuilder(text).append(", ");
        s.append(String.format(subFolStr, numSubFolders));
        text = s.toString();
      }
      info.value = text;
    }
    else {
      // With zero images, value keeps whatever the StringHolder constructor gave it.
      if (numImages > 0) {
        info.value = Integer.toString(numImages);
      }
    }
    // Message.obtain takes a message from the shared pool; handleMessage then runs on the
    // handler's own thread.
    Message msg = Message.obtain();
    msg.obj = info;
    handler.sendMessage(msg);
  }
}
