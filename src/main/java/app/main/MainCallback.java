package app.main;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

import app.licensing.MainCallbacks;

public class MainCallback implements MainCallbacks.Listener {

   public final PortfolioMain main;

   public MainCallback(PortfolioMain context) {
      super();
      main = context;
   }

}
