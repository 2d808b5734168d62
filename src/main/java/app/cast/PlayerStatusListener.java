/*
 * Receives status updates from the Cast remote media player and does nothing with them; the
 * controller passed in is only kept.
 */
package app.cast;

import com.google.android.gms.cast.RemoteMediaPlayer;

/*
PlayerStatusListener:
Status listener of the remote media player; a status update needs no action here.
*/
public class PlayerStatusListener implements RemoteMediaPlayer.OnStatusUpdatedListener {

    public final CastController controller;

    public PlayerStatusListener(CastController controller) {
        this.controller = controller;
    }

    @Override
    public void onStatusUpdated() {
    }
}
