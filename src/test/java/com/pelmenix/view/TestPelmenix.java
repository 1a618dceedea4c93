package com.pelmenix.view;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application under Robolectric: answers the metrics library's bind to the advertising id
 * service like a device without that service.
 */
public class TestPelmenix extends Pelmenix {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
