// Stand-in for the Play Store licensing service's result callback (ILicenseResultListener of the
// licensing library): receives the response code and the signed response data.
package com.android.vending.licensing;

public interface ILicenseResultListener {
    void verifyLicense(int responseCode, String signedData, String signature);
}
