package app.metadata;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple singleton-enum caching class. Stores info about folders in a two-line format,
 * the first line containing the date last modified and the second line containing number of images
 * and number of subfolders in the directory.
 * 
 */
public enum FolderInfoCache {
  /**
   * Enum singleton: the JVM creates one shared instance.
   */
  INSTANCE;

  public Context context;
  public Map<TextView, String> textKeys = Collections.synchronizedMap(new WeakHashMap<TextView, String>());
  /**
   * This is bound by the handler when a message arrives with no object.
   */
  public StringHolder currentInfo;

  /**
   * A plain, unsynchronized map whose soft values can be cleared under memory pressure.
   */
  public final Map<String, SoftReference<StringHolder>> cache=new HashMap<String, SoftReference<StringHolder>>();
  public final ExecutorService executor=Executors.newFixedThreadPool(5);

  public final void bindInfo(StringHolder info, TextView view) {
    // Null info or empty text changes neither the text nor the visibility, so a recycled view
    // keeps its old state.
    if (info == null) return;
    String text = info.value;
    if (text.length() > 0) {
      view.setVisibility(View.VISIBLE);
      view.setText(text);     
    }
  }
}
