/*
 * Confirm handler for deleting the selected images of the owning fragment's album. Each selected
 * grid position is resolved to a path and removed from the album database. The user is then told
 * whether all removals succeeded, and the adapter, the grid and the action mode are updated.
 */
package app.album.grid;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ActionMode;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.R;

import app.database.AlbumDatabase;

import java.util.ArrayList;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	
	public final Resources resources;
	public final ActionMode actionMode;
	public final AlbumGridFragment owner;
	public final ArrayList selectedPositions;
	
	public DeleteConfirmListener(AlbumGridFragment fg, ArrayList positions,
			Resources res, ActionMode theActionMode)
	{
		this.owner = fg;
		this.selectedPositions = positions;
		this.resources = res;
		this.actionMode = theActionMode;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ArrayList<Integer> deletedImages = new ArrayList<Integer>();
		
		 //Remove images from the database
		for (Object x : selectedPositions.toArray())
    	{
    		int imageOrderID = ((Integer) x).intValue();
    		// Paths are read before the adapter changes, so positions still match their items
    		// throughout this loop.
    		String thisPath = (String) owner.imageAdapter.getItem(imageOrderID); 
    		
    		boolean deleteOK = AlbumDatabase.getInstance(owner.context).removeImage(thisPath, owner.albumName);
    		if (deleteOK)
    			deletedImages.add(imageOrderID);
    	}
	
	        //Report whether every selected image was removed
	        if (deletedImages.size() == selectedPositions.size())
	        {
		        Toast.makeText(owner.context, String.format(resources.getString(R.string.TOAST_IMAGE_DELETE_SUCCESS),
		        		selectedPositions.size()), Toast.LENGTH_LONG).show();
	        }
	    	else
	    	{
		        Toast.makeText(owner.context, resources.getString(R.string.TOAST_IMAGE_DELETE_FAILED), Toast.LENGTH_LONG).show();
	    	}
	    	
	    	// Only positions whose database removal succeeded leave the adapter.
	    	owner.imageAdapter.removePositions(deletedImages);
	        owner.refreshAlbum(false);
	        
	        //Finish action mode
	        actionMode.finish();
	}	
}
