/*
 * Reads EXIF-based metadata for one path on whichever thread runs it and posts the result as an
 * ImageInfo in a Message to the given handler. Rating, color label and file name are copied from
 * PhotoExifInfo. The multi-line description is built only when a description view was supplied,
 * from resource labels plus size, date, exposure, aperture, title, caption and tags, each part
 * only if non-empty. The handler decides whether the result is still wanted.
 */
package app.metadata;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import app.filetask.ImageUtils;

import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.IOException;

public class MetaLoadTask implements Runnable
{
  public final ImageInfoCache loader;
  public final Handler handler;
  public final TextView view;
  public final String path;

  public MetaLoadTask( ImageInfoCache loader_, String path_, TextView view_, Handler handler_ )
  {
    loader = loader_;
    path = path_;
    view = view_;
    handler = handler_;
  }

  @Override
  public void run()
  {
    ImageInfo info = new ImageInfo();

    String selected = path;
    // Without a view, the string resources and the description are skipped and infoText stays
    // null.
    boolean needDesc = view != null;
    Context context = loader.context;

    PhotoExifInfo photoInfo = null;

    try
    {
      photoInfo = new PhotoExifInfo( selected, needDesc, true );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }

    info.colorLabel = photoInfo.colorLabel;
    info.rating = photoInfo.rating;
    info.fileName = photoInfo.fileName;

    if( needDesc )
    {
      String titleText = context.getString( R.string.image_info_title );
      String captionText = context.getString( R.string.image_info_caption );
      String tagsText = context.getString( R.string.image_info_tags );

      // make up info string

      String infoText = AppUtils.concat( "", ImageUtils.getSizeLabel( selected ), "\n" );

      if( photoInfo.dateTime.length() > 0 )
        infoText = AppUtils.concat( AppUtils.newBuilder( infoText ), photoInfo.dateTime, "\n" );

      // Exposure and aperture share one line, for example "1/125, f/4"; exposure alone ends its
      // line with a newline.
      if( photoInfo.exposure.length() > 0 )
      {
        infoText = AppUtils.newBuilder( infoText ).append( photoInfo.exposure ).toString();

        if( photoInfo.aperture.length() > 0 )
        {
          StringBuilder builder = AppUtils.newBuilder( infoText, ", " );

          infoText = AppUtils.concat( builder, photoInfo.aperture, "\n" );
        }
        else
          infoText += "\n";
      }
      else if( photoInfo.aperture.length() > 0 )
      {
        StringBuilder builder = AppUtils.newBuilder( infoText, ", " );
        infoText = AppUtils.concat( builder, photoInfo.aperture, "\n" );
      }

      if( photoInfo.title.length() > 0 )
      {
        String label = titleText + " ";
        infoText = AppUtils.concat( new StringBuilder( infoText ).append( label ), photoInfo.title, "\n" );
      }

      if( photoInfo.caption.length() > 0 )
      {
        String label = captionText + " ";
        infoText = AppUtils.concat( new StringBuilder( infoText ).append( label ), photoInfo.caption, "\n" );
      }

      if( photoInfo.tags.length() > 0 )
      {
        String label = tagsText + " ";
        // Tags come last and get no trailing newline, so the text does not end in an empty line.
        infoText += label + photoInfo.tags;
      }

      info.infoText = infoText;
    }

    Message msg = Message.obtain();
    msg.obj = info;
    handler.sendMessage( msg );
  }
}
