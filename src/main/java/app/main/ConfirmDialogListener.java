/*
 * On confirm, reselects in the device drawer the device whose path matches the activity's current
 * storage, then dismisses the dialog.
 */
package app.main;

import android.content.DialogInterface;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

//Just switch back to device on OK
public class ConfirmDialogListener implements DialogInterface.OnClickListener {

	public final PortfolioMain portfolioMain;
	
	public ConfirmDialogListener(PortfolioMain portfolioMain) {
		this.portfolioMain = portfolioMain;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		portfolioMain.deviceDrawerAdapter.selectDevice(portfolioMain.currentStorage.path);
		dialog.dismiss();
	}

}
