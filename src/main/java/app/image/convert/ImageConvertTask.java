/*
 * Holds the output options that the base worker reads after casting itself to this class:
 * fromSource, maxSize for the scaled loads, quality for Bitmap.compress, and png. png also picks
 * the ImageFormat passed to the base constructor, and so the output extension. The first
 * constructor always produces JPEG. Each constructor logs the chosen format through XmpUtils.
 */
package app.image.convert;

import android.app.Activity;

import app.main.XmpUtils;

public class ImageConvertTask extends BaseConvertTask {

    public boolean fromSource = true;
    public int maxSize = 0;
    /**
     * Bitmap.compress takes 0 to 100, and PNG output ignores this value.
     */
    public int quality = 95;
    public boolean png = false;

    public ImageConvertTask(String dest, boolean fromSource,
                            int maxSize, int quality, Activity activity) {
        super(dest, ImageFormat.JPEG, activity);
        png = false;
        this.fromSource = fromSource;
        this.maxSize = maxSize;
        this.quality = quality;
        XmpUtils.logSelectContent("convert", "JPEG");
    }

    public ImageConvertTask(String dest, boolean fromSource, int maxSize, int quality, boolean png, Activity activity) {
        super(dest, png ? ImageFormat.PNG : ImageFormat.JPEG, activity);
        this.png = png;
        this.fromSource = fromSource;
        this.maxSize = maxSize;
        this.quality = quality;
        XmpUtils.logSelectContent("convert", png ? "PNG" : "JPEG");
    }

}
