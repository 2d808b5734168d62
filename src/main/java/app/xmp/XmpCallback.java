/*
 * Single-method callback that signals an XMP operation has completed.
 */
package app.xmp;

public interface XmpCallback {
    public void onComplete();
}
