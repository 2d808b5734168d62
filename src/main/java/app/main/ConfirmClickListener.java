/*
 * Dialog button listener that, when its button is pressed, asks PortfolioMain to refresh the
 * current view of the stored activity, passing true.
 */
package app.main;

import android.content.DialogInterface;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

/**
 * Refresh the main view when the dialog button is pressed.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
   public final PortfolioMain main;

   public ConfirmClickListener(PortfolioMain inMain) {
      main = inMain;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      PortfolioMain.refreshCurrentViewFor(main, true);
   }

}
