/*
 * Dialog button listener whose click handler does nothing, so pressing its button leaves only the
 * dialog's own handling, which for an AlertDialog closes it.
 */
package app.main;

import android.content.DialogInterface;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

/**
 * Dialog listener --- just close the dialog
 */
public class IgnoreClickListener implements DialogInterface.OnClickListener {
   public final PortfolioMain main;

   public IgnoreClickListener(PortfolioMain inMain) {
      main = inMain;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // do nothing
   }

}
