/*
 * Receives the licence check result and records ownership in PortfolioMain's static
 * fullLicenseOwned flag; because a false answer is ignored, this listener can set the flag but
 * never clear it.
 */
package app.main;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

import app.licensing.MainCallbacks;

public class MainCallback implements MainCallbacks.Listener {

   public final PortfolioMain main;

   public MainCallback(PortfolioMain context) {
      super();
      main = context;
   }

   /**
    * Called on the licence check's thread. Only an owned answer changes the state; the check's
    * thread updates the free-version UI afterwards.
    */
   @Override
   public void onLicenseChecked(boolean licensed) {
      if (licensed) {
         PortfolioMain.fullLicenseOwned = true;
      }
   }

}
