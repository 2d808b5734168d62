/*
 * Applies one set of metadata values to many photo files in the background while a cancelable
 * loading dialog shows progress. onPreExecute shows the dialog. doInBackground walks the path list
 * passed as the first execute argument and writes each set field through the MetadataStore
 * singleton, publishing the file index before each file. onProgressUpdate turns that index into a
 * count message and a percentage. Cancelling the dialog cancels the task, which stops after the
 * current file; onPostExecute dismisses the dialog and notifies the activity if it implements
 * DoneListener.
 */
package app.metadata;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.dialog.LoadingDialog;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

public class BulkMetaTask extends AsyncTask
{
  public interface DoneListener
  {
    public void onFinished();
  }

  public final LoadingDialog progressDialog;
  public String progressFormat;
  public Activity activity;
  /**
   * Replaced by the path count in doInBackground and read by onProgressUpdate for both the message
   * and the percentage.
   */
  public int total = 1;
  /**
   * A rating of -1 or less and null string fields mean leave that field unchanged on every file.
   */
  public PhotoMeta values;
  /**
   * When true, values.tags is one tag appended only where missing; when false it replaces each
   * file's tags.
   */
  public boolean addTag = false;
  public DoneListener doneListener;

  public BulkMetaTask( PhotoMeta meta, Activity activity_, boolean addTag_ )
  {
    values = meta;
    addTag = addTag_;

    try
    {
      // The cast throws if the activity does not implement DoneListener, leaving no listener.
      doneListener = (DoneListener) activity_;
    }
    catch( Exception e )
    {
      doneListener = null;
    }

    activity = activity_;
    progressDialog = new LoadingDialog( activity, "", true, true );
    progressFormat = activity.getString( R.string.bulk_meta_progress );
    progressDialog.setCancelable( true );

    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        // This makes isCancelled true, which the loop checks after each file.
        BulkMetaTask.this.cancel( true );
      }
    });
  }

  @Override
  public Object doInBackground( Object[] params )
  {
    ArrayList< String > paths = (ArrayList< String >) params[ 0 ];

    MetadataStore.MetaField tagsField = MetadataStore.MetaField.tags;
    total = paths.size();

    for( int i = 0; i < total; i++ )
    {
      // The index is zero-based and sent before the file is written, so the first message counts
      // from 1.
      publishProgress( new Integer[]{ i } );
      String path = paths.get( i );
      MetadataStore store = MetadataStore.getInstance();

      try
      {
        if( values.rating > -1 )
          store.writeField( path, MetadataStore.MetaField.rating, values.rating, activity );

        if( values.tags != null )
        {
          if( addTag )
          {
            // add tag
            PhotoMeta meta = store.loadMeta( path );
            // Example: stored "a, b" with tag "b" matches after trimming and nothing is written;
            // tag "c" writes "a, b, c" normalized.
            String[] tags = meta.tags.split( "," );
            boolean found = false;

            for( String t : tags )
            {
              if( t.trim().equals( values.tags ) )
              {
                found = true;
                break;
              }
            }

            if( !found )
            {
              String merged = meta.tags + ", " + values.tags;
              store.writeField( path, tagsField, MetadataStore.normalizeTags( merged ), activity );
            }
          }
          else
          {
            // set tags
            store.writeField( path, tagsField, MetadataStore.normalizeTags( values.tags ), activity );
          }
        }

        if( values.title != null )
          store.writeField( path, MetadataStore.MetaField.title, values.title, activity );

        if( values.caption != null )
          store.writeField( path, MetadataStore.MetaField.caption, values.caption, activity );

        if( values.colorLabel != null )
          store.writeField( path, MetadataStore.MetaField.labels, values.colorLabel, activity );

      }
      catch( Exception e )
      {
      }

      // Checked only after a file is done, so a cancel never stops a file halfway through its
      // field writes.
      if( isCancelled() )
        break;
    }

    return null;
  }

  @Override
  public void onPostExecute( Object aVoid )
  {
    try
    {
      if( progressDialog != null && progressDialog.isShowing() )
        progressDialog.dismiss();
    }
    catch( Exception e )
    {
    }

    if( doneListener != null )
      doneListener.onFinished();
  }

  @Override
  public void onPreExecute()
  {
    progressDialog.show();
  }

  @Override
  public void onProgressUpdate( Object[] values )
  {
    Integer[] progress = (Integer[]) values;

    String msg = String.format( progressFormat, progress[ 0 ] + 1, total );
    progressDialog.setMessage( msg );

    // Example: index 2 of 4 gives 50; the last file shows 75, not 100.
    float percent = (float) progress[ 0 ] / total * 100.0f;
    progressDialog.setProgress( (int) percent );
  }
}
