/*
 * Handles the result of a cast media-channel request: on success it marks the cast session active
 * and loads media "-1", and on failure it does nothing.
 */
package app.cast;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public class CastResultCallback implements ResultCallback {

	/**
	 * The handler argument is ignored.
	 */
	public CastResultCallback(CastController.LaunchCallback sessionHandler) {

	}

	@Override
	public void onResult(Result result) {
		RemoteMediaPlayer.MediaChannelResult mediaChannelResult = (RemoteMediaPlayer.MediaChannelResult) result;
		if (mediaChannelResult.getStatus().isSuccess()) {
			CastController.sessionActive = true;
			CastController.loadMedia("-1");
		}
	}
}
