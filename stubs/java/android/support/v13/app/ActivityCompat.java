/*
 * Stand-in for support-v13's ActivityCompat, which is served at no version: support-v4's
 * ActivityCompat (requestPermissions and the rest) under the v13 name.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
