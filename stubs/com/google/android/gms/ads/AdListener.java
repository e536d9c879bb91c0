// Stand-in for the Play services ad SDK (an ad service, not served here): the listener type.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Only onAdClosed exists here; the SDK listener also has load and open callbacks.
     */
    public void onAdClosed() {
    }
}
