/*
 * Checks the follow panel on the map page. A tap centres the map on the last known location at
 * zoom 15. A long press turns follow mode on or off and swaps its icon. The my-location layer is
 * switched on only once location permission is granted. Location fixes reach the app through
 * Robolectric's ShadowLocationManager, and the map comes from TestApp.map.
 */
package com.sylevel.bmmaps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sylevel.bmmaps.util.MapSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The follow panel: centring on the last known location, follow mode, and the my-location layer. */
@RunWith(RobolectricTestRunner.class)
public class FollowLocationTest {

    /**
     * Stamps each fix with the current wall-clock time and elapsed real time; otherwise a Location
     * carries zero for both.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The camera target must match within 1e-9 degrees.
     */
    private static void assertCamera(GoogleMap map, double latitude, double longitude) {
        LatLng target = map.getCameraPosition().target;
        assertEquals(latitude, target.latitude, 1e-9);
        assertEquals(longitude, target.longitude, 1e-9);
    }

    @Test
    public void followPanelCentresAndFollowsTheLocation() {
        // Permission is granted before launch, so the map page can turn on its location layer when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = TestApp.launch();
        GoogleMap map = TestApp.map(activity);
        View follow = activity.findViewById(R.id.pnlFollow);

        follow.performClick();
        TestApp.idle();
        // With no last known fix, a tap only shows a toast.
        assertEquals("No location known yet!", ShadowToast.getTextOfLatestToast());

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.1, -77.1));
        follow.performClick();
        TestApp.idle();
        assertCamera(map, 39.1, -77.1);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        assertTrue(map.isMyLocationEnabled());
        // A new fix with follow off moves the location dot but not the camera, which stays at
        // 39.1, -77.1.
        locations.simulateLocation(location(39.2, -77.2));
        TestApp.idle();
        assertEquals(39.2, map.getMyLocation().getLatitude(), 1e-9);
        assertCamera(map, 39.1, -77.1);

        follow.performLongClick();
        assertTrue(MapSettings.isLocationFollow(activity));
        assertEquals(R.drawable.ic_menu_mylocation_on,
                shadowOf(((ImageView) activity.findViewById(R.id.imgAutoFollow)).getDrawable()).getCreatedFromResId());
        // Lets a second of main-looper time pass before the next fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        locations.simulateLocation(location(39.3, -77.3));
        TestApp.idle();
        // With follow on, the camera follows the new fix to 39.3, -77.3.
        assertCamera(map, 39.3, -77.3);

        follow.performLongClick();
        assertFalse(MapSettings.isLocationFollow(activity));
        assertEquals(R.drawable.ic_menu_mylocation_off,
                shadowOf(((ImageView) activity.findViewById(R.id.imgAutoFollow)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Without location permission, a tap does nothing: the camera does not move and no toast
     * appears. The layer comes on only after permission is granted and the result reaches the
     * activity.
     */
    @Test
    public void withoutLocationPermissionNoLayerUntilGranted() {
        ShadowLocationManager locations = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.1, -77.1));
        MainActivity activity = TestApp.launch();
        GoogleMap map = TestApp.map(activity);
        assertFalse(map.isMyLocationEnabled());

        LatLng before = map.getCameraPosition().target;
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.pnlFollow).performClick();
        TestApp.idle();
        // assertSame requires the very same LatLng object, so any camera move, even to the same
        // point, would fail this check.
        assertSame(before, map.getCameraPosition().target);
        // Unlike the case with no known fix, no toast appears.
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The map page asked for the permission; once the user grants it, its layer comes on.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result holds the permission names and grant codes that the activity passes on to its
        // permission callback.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        TestApp.idle();
        assertTrue(map.isMyLocationEnabled());
    }
}
