package app.main;

import app.metadata.PhotoMeta;

public class PlaybackState {
	public String message = "";
	public PhotoMeta.ColorLabel mode = PhotoMeta.ColorLabel.none;
	public int errorCode;
	public int retryCount;
}
