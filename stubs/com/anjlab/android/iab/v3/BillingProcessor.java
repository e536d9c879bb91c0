// Stand-in for the in-app billing library (a billing service): it initialises and answers
// unpaid. A purchase never completes here; only a test's own call to markPurchased records one.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static final Set<String> purchased = new HashSet<>();

    private final IBillingHandler handler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        // onBillingInitialized always comes on a later main-loop turn, without any store; the
        // library calls it only once its billing service connects.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                BillingProcessor.this.handler.onBillingInitialized();
            }
        });
    }

    /** For tests only: records a product as bought by the store. */
    public static void markPurchased(String productId) {
        purchased.add(productId);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    /** No store is reached here, so the purchase flow never starts. */
    public boolean purchase(Activity activity, String productId) {
        return false;
    }

    /**
     * Always false; the library returns true for its own purchase request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
