// Stand-in for the Play Billing Library's BillingClient. There is no store here: every purchase
// flow is answered BILLING_UNAVAILABLE with no purchases (unpaid). Only a test's own call to
// answerPaidForTest(true) makes the next flows answer OK with a purchase of the requested SKU.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    static boolean answerPaid = false;

    /** For tests only: what the stand-in store answers from now on. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * context is ignored, and build never checks for a listener, whereas the library's build
     * throws when none is set.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Answers at once through the listener and returns the response code. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No startConnection is needed, and the listener runs before this returns, while the
        // library reports purchases later through the listener.
        if (answerPaid) {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(new Purchase(params.getSku()));
            listener.onPurchasesUpdated(BillingResponse.OK, purchases);
            return BillingResponse.OK;
        }
        listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public static class Builder {
        PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
