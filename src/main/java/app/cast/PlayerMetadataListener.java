/*
 * Receives metadata updates from the Cast remote media player and does nothing with them; the
 * controller passed in is only kept.
 */
package app.cast;

import com.google.android.gms.cast.RemoteMediaPlayer;

/*
PlayerMetadataListener:
Metadata listener of the remote media player; a metadata update needs no action here.
*/
public class PlayerMetadataListener implements RemoteMediaPlayer.OnMetadataUpdatedListener {

    public final CastController controller;

    public PlayerMetadataListener(CastController controller) {
        this.controller = controller;
    }

    @Override
    public void onMetadataUpdated() {
    }
}
