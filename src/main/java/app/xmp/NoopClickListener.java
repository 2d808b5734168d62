/*
 * Does nothing on click; the button only closes its dialog.
 */
package app.xmp;

import android.content.DialogInterface;

public final class NoopClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
