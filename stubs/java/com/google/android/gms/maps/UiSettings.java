// Stand-in for the Google Maps SDK for Android, used so the app can run under Robolectric.
package com.google.android.gms.maps;

/**
 * The map's on-screen controls, four on/off switches the app sets by their short names. The
 * stand-in draws no controls; it only keeps the switches.
 */
public final class UiSettings {
    private boolean a = true;
    private boolean b = true;
    private boolean c = true;
    private boolean d = true;

    UiSettings() {
    }

    public void a(boolean enabled) {
        a = enabled;
    }

    public void b(boolean enabled) {
        b = enabled;
    }

    public void c(boolean enabled) {
        c = enabled;
    }

    public void d(boolean enabled) {
        d = enabled;
    }
}
