/*
 * Holds the file name, description text, rating and color label for one image.
 */
package app.metadata;

public class ImageInfo
{
  public String fileName;
  public String infoText;
  public Integer rating;
  public PhotoMeta.ColorLabel colorLabel;
}
