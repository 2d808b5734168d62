/*
 * Runs a background connectivity and license check. When the device reports a network, a GET to a
 * known host decides whether the internet is reachable, and that result chooses between refreshing
 * the license online and falling back to the cached one. The thread writes the shared static
 * PortfolioMain.fullLicenseOwned, then posts the free-version UI update back to the UI thread.
 */
package app.main;

import app.portfolio.main.license.LicenseChecker;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain.PortfolioMainCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class InternetCheckThread extends Thread {
	public final PortfolioMainCallback holder;

	public InternetCheckThread(PortfolioMainCallback activityCallBack) {
		holder = activityCallBack;
	}

	@Override
	public void run() {
		if (PortfolioMain.isNetworkAvailable(holder.activity.getApplicationContext())) {
			boolean internetActive = false;
			InputStream noStream = null;
			try {
				// Internet counts as reachable when a known host answers with 200
				URL obj = new URL("http://google.com");
				URLConnection conn = obj.openConnection();
				if (!(conn instanceof HttpURLConnection))
					throw new IOException("Not an HTTP connection");
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.connect();
				Object checkObject;
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
					checkObject = httpConn.getInputStream();
				else
					checkObject = noStream;
				// noStream is always null, so any code other than 200, such as 404, leaves
				// internetActive false, as does an exception.
				internetActive = checkObject != null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (internetActive) {
				LicenseChecker.getInstance(holder.activity.getApplicationContext()).refreshLicense(PortfolioMain.fullLicenseOwned);
			} else if (!PortfolioMain.fullLicenseOwned) {
				PortfolioMain.fullLicenseOwned = LicenseChecker.getInstance(holder.activity.getApplicationContext()).getCachedLicense();
			}
		} else if (!PortfolioMain.fullLicenseOwned) {
			PortfolioMain.fullLicenseOwned = LicenseChecker.getInstance(holder.activity.getApplicationContext()).getCachedLicense();
		}
		// This runs on every path, online or offline, so the UI always reflects the final license
		// flag.
		holder.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PortfolioMain.updateFreeVersionFor(holder.activity, true);
			}
		});
	}
}
