package app.metadata;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import app.filetask.ImageUtils;

import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.IOException;

/**
 * Builds an ImageInfo for one path off the UI thread and posts it to handler, whose looper
 * delivers it.
 */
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
    // The description is built only when there is a view. Its string fields are filled only when
    // EXIF is read, so needDesc also serves as readExif.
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

      String info_ = AppUtils.concat( "", ImageUtils.getSizeLabel( selected ), "\n" );

      if( photoInfo.dateTime.length() > 0 )
        info_ = AppUtils.concat( AppUtils.newBuilder( info_ ), photoInfo.dateTime, "\n" );

      // Exposure and aperture share one line, separated by ", " when both are present.
      if( photoInfo.exposure.length() > 0 )
      {
        info_ = AppUtils.newBuilder( info_ ).append( photoInfo.exposure ).toString();

        if( photoInfo.aperture.length() > 0 )
        {
          StringBuilder astr = AppUtils.newBuilder( info_, ", " );

          info_ = AppUtils.concat( astr, photoInfo.aperture, "\n" );
        }
        else
          info_ += "\n";
      }
      else if( photoInfo.aperture.length() > 0 )
      {
        StringBuilder astr = AppUtils.newBuilder( info_, ", " );
        info_ = AppUtils.concat( astr, photoInfo.aperture, "\n" );
      }

      if( photoInfo.title.length() > 0 )
      {
        String head_ = titleText + " ";
        info_ = AppUtils.concat( new StringBuilder( info_ ).append( head_ ), photoInfo.title, "\n" );
      }

      if( photoInfo.caption.length() > 0 )
      {
        String head_ = captionText + " ";
        info_ = AppUtils.concat( new StringBuilder( info_ ).append( head_ ), photoInfo.caption, "\n" );
      }

      // Tags come last, after their localized label.
      if( photoInfo.tags.length() > 0 )
      {
        String head_ = tagsText + " ";
        info_ += head_ + photoInfo.tags;
      }

      info.infoText = info_;
    }

    // Posted even without a view, so the handler still gets the rating, label and file name.
    Message msg = Message.obtain();
    msg.obj = info;
    handler.sendMessage( msg );
  }
}
