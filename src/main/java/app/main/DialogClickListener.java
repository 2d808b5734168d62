/*
 * Listens for dialog buttons and, whichever button is pressed, refreshes the current view of the
 * held PortfolioMain, passing false.
 */
package app.main;

import android.content.DialogInterface;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

public class DialogClickListener implements DialogInterface.OnClickListener {
	public final PortfolioMain activity;

	public DialogClickListener(PortfolioMain activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PortfolioMain.refreshCurrentViewFor(activity, false);
	}
}
