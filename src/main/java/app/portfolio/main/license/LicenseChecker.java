package app.portfolio.main.license;

import android.content.Context;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;

import app.database.PortfolioDatabase;
import app.licensing.MainCallbacks;
import app.main.XmpUtils;

/**
 * Asks the store's licence server whether this install owns the full licence, records the answer
 * in the device-bound cache (PortfolioDatabase) and tells the listener when it differs from the
 * state the caller had.
 */
public class LicenseChecker {
    public static LicenseChecker instance;

    /** Server response code for an owned licence; any other code is unlicensed. */
    public static final int LICENSED = 0x0;

    /**
     * The developer's public RSA key (Base64 X.509) that signs owned answers. It is not part of
     * the sources, so no answer verifies until it is set.
     */
    public static final String publicKey = "";

    public final Context context;
    public MainCallbacks.Listener listener;
    public final SecureRandom random = new SecureRandom();

    public LicenseChecker(Context context) {
        this.context = context;
    }

    public static synchronized LicenseChecker getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseChecker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs on a worker thread. The answer counts as owned only with the LICENSED code, a valid
     * signature of the data by publicKey, and data of the form
     * "code|nonce|package|versionCode|userId|timestamp" naming this request's nonce and package.
     */
    public void refreshLicense(final boolean currentlyOwned) {
        final long nonce = random.nextLong();
        final String packageName = context.getPackageName();
        ILicensingService service = ILicensingService.Stub.asInterface(null);
        service.checkLicense(nonce, packageName, new ILicenseResultListener() {
            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) {
                boolean licensed = responseCode == LICENSED
                        && XmpUtils.verifySignature(publicKey, signedData, signature)
                        && matchesRequest(signedData, nonce, packageName);
                PortfolioDatabase.getInstance(context).saveSerialCheck(licensed);
                if (licensed != currentlyOwned && listener != null) {
                    listener.onLicenseChecked(licensed);
                }
            }
        });
    }

    public static boolean matchesRequest(String signedData, long nonce, String packageName) {
        String[] fields = signedData.split("\\|");
        return fields.length >= 3
                && fields[0].equals(Integer.toString(LICENSED))
                && fields[1].equals(Long.toString(nonce))
                && fields[2].equals(packageName);
    }

    /** The last recorded answer for this device. */
    public boolean getCachedLicense() {
        return PortfolioDatabase.getInstance(context).isSerialValid();
    }
}
