/*
 * Marker type for progress receivers handed to transfer helpers; it declares no methods.
 */
package app.filetask;

public interface ProgressCallback {
}
