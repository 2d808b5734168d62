/*
 * Dialog button handler whose click does nothing; it only stores the main activity reference
 * passed to its constructor.
 */
package app.main;

import android.content.DialogInterface;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

public class NoOpDialogListener implements DialogInterface.OnClickListener {

	public final PortfolioMain portfolioMain;
	
	public NoOpDialogListener(PortfolioMain portfolioMain) {
		this.portfolioMain = portfolioMain;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
