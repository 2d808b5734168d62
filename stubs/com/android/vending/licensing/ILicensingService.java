// Stand-in for the Play Store licensing service (ILicensingService of the licensing library).
// There is no store here: every check is refused with NOT_LICENSED (0x1), no signed data and no
// signature, whatever the package or nonce.
package com.android.vending.licensing;

import android.os.IBinder;

public interface ILicensingService {
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener);

    class Stub {
        static final int NOT_LICENSED = 0x1;

        public static ILicensingService asInterface(IBinder binder) {
            // The binder is ignored, even a null one; the library's generated asInterface gives
            // null for a null binder.
            return new ILicensingService() {
                @Override
                public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) {
                    listener.verifyLicense(NOT_LICENSED, "", "");
                }
            };
        }
    }
}
