/*
 * Receives the StringHolder that a folder task posts and binds it to the TextView, but only if
 * textKeys still maps that view to this handler's path. A view rebound to another folder therefore
 * ignores late results. Non-null results are also cached under a SoftReference.
 */
package app.metadata;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.lang.ref.SoftReference;

public class FolderInfoHandler extends Handler {

  public final FolderInfoCache owner;
  public final TextView view;  
  public final String path;

  public FolderInfoHandler(FolderInfoCache owner, TextView view, String path) {
    super();
    this.owner = owner;
    this.view = view;
    this.path = path;
  }

  @Override
    public void handleMessage(Message msg) {
    String tag = owner.textKeys.get(view);
    if (tag != null && tag.equals(path)) {
      StringHolder infoHolder = (StringHolder) msg.obj;
      if (infoHolder != null) {
        owner.bindInfo(infoHolder, view);
        owner.cache.put(path, new SoftReference<StringHolder>(infoHolder));
      }
      else {
        // A null holder falls back to owner.currentInfo; bindInfo ignores that too if it is null.
        owner.bindInfo(owner.currentInfo, view);
      }
    }
  }
}
