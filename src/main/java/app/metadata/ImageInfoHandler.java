/*
 * Receives an ImageInfo built by MetaLoadTask and binds it to the item views through
 * ImageInfoCache. The result is bound only if the title view is still keyed to the same path.
 * Bound results are then cached by path.
 */
package app.metadata;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.ref.SoftReference;

public class ImageInfoHandler extends Handler
{
  public final ImageInfoCache loader;
  public final TextView titleView;
  public final String path;
  public final RatingBar ratingBar;
  public final ImageView thumbView;
  public final TextView infoView;

  public ImageInfoHandler( ImageInfoCache loader_, TextView titleView_, String path_, RatingBar ratingBar_,
                           ImageView thumbView_, TextView infoView_ )
  {
    loader = loader_;
    titleView = titleView_;
    path = path_;
    ratingBar = ratingBar_;
    thumbView = thumbView_;
    infoView = infoView_;
  }

  @Override
  public void handleMessage( Message message )
  {
    // Views get rebound. If textKeys now maps this title view to another path, this result is
    // stale and is dropped.
    String pending = loader.textKeys.get( titleView );
    if( pending == null || !pending.equals( path ) )
      return;

    ImageInfo info = (ImageInfo) message.obj;
    if( info != null )
    {
      loader.bindItemView( info, titleView, ratingBar, thumbView, infoView);
      // A soft reference lets the runtime reclaim cached entries under memory pressure; dropped
      // stale results are never cached.
      loader.cache.put( path, new SoftReference<>( info ) );
    }
  }
}
