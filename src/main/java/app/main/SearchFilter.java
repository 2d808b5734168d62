/*
 * Holds search criteria; text starts empty, label none, type and rating 0.
 */
package app.main;

import app.metadata.PhotoMeta;

public class SearchFilter {
	public String text = "";
	public PhotoMeta.ColorLabel colorLabel = PhotoMeta.ColorLabel.none;
	public int fileType;
	public int rating;
}
