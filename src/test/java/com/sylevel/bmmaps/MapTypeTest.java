/*
 * Drives the map type popup menu the way a user would and checks what reaches the GoogleMap: its
 * map type, its tile overlays and the saved map type setting. Each pick reopens the menu through
 * the panel click and calls its item listener directly, so every choice goes through the handler
 * the app installs. With the upgrade on, overlay types keep the map at the normal type and hold
 * exactly one overlay. Without the upgrade they open the upgrade dialog and leave the saved
 * setting at the normal type. The last test calls the three tile providers on their own to fix
 * their zoom ranges and URL layouts.
 */
package com.sylevel.bmmaps;

import android.app.DialogFragment;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.sylevel.bmmaps.tiles.NationalMapTileProvider;
import com.sylevel.bmmaps.tiles.NoaaChartTileProvider;
import com.sylevel.bmmaps.tiles.UsgsTopoTileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map type panel's menu: Google map types and the tile overlays behind the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MapTypeTest {

    /**
     * Clicking the panel builds a new popup, and Robolectric's shadow hands back the one shown
     * last, so the menu returned is the one this click opened.
     */
    private static PopupMenu openMapTypeMenu(MainActivity activity) {
        activity.findViewById(R.id.pnlMapType).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void pick(MainActivity activity, int itemId) {
        PopupMenu menu = openMapTypeMenu(activity);
        // Calls the menu's own item-click listener with the real menu item, as a tap on that row
        // would, without needing a visible popup window.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        TestApp.idle();
    }

    private static Class<?> overlayProvider(GoogleMap map) {
        // Exactly one overlay must be present, so switching between overlay types has to replace
        // the previous overlay rather than add another.
        assertEquals(1, map.getTileOverlays().size());
        return map.getTileOverlays().get(0).getTileProvider().getClass();
    }

    @Test
    public void mapTypeMenuSetsTypesAndOverlays() {
        MainActivity activity = TestApp.launch();
        // The overlay types are behind the upgrade, so it is switched on before any pick.
        AppSettings.setPurPre1(activity, true);
        GoogleMap map = TestApp.map(activity);

        pick(activity, R.id.mnuMapType_SatImg);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.getTileOverlays().isEmpty());

        pick(activity, R.id.mnuMapType_USGSTopo);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(UsgsTopoTileProvider.class, overlayProvider(map));
        pick(activity, R.id.mnuMapType_USGSUSTopo);
        assertEquals(NationalMapTileProvider.class, overlayProvider(map));
        pick(activity, R.id.mnuMapType_NOAANautical);
        assertEquals(NoaaChartTileProvider.class, overlayProvider(map));

        pick(activity, R.id.mnuMapType_Street);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals(AppSettings.MapType.NORMAL, AppSettings.getMapDisplayMapType(activity));
    }

    @Test
    public void overlaysWithoutUpgradeShowTheUpgradeDialogAndFallBackToStreet() {
        MainActivity activity = TestApp.launch();
        GoogleMap map = TestApp.map(activity);
        // Terrain is picked first so the fallback can be seen to go to the street type rather than
        // back to the type shown before.
        pick(activity, R.id.mnuMapType_Terrain);

        PopupMenu menu = openMapTypeMenu(activity);
        assertEquals("* " + activity.getString(R.string.menu_maptype_noaa),
                menu.getMenu().findItem(R.id.mnuMapType_NOAANautical).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mnuMapType_NOAANautical));
        TestApp.idle();

        assertNotNull(activity.getFragmentManager().findFragmentByTag("Upgrade"));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals(AppSettings.MapType.NORMAL, AppSettings.getMapDisplayMapType(activity));

        // Declined once, the same type asks again.
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Upgrade")).dismiss();
        TestApp.idle();
        pick(activity, R.id.mnuMapType_NOAANautical);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Upgrade"));
        assertEquals(AppSettings.MapType.NORMAL, AppSettings.getMapDisplayMapType(activity));
    }

    @Test
    public void tileProvidersServeOnlyTheirZoomsAndArea() {
        UsgsTopoTileProvider topo = new UsgsTopoTileProvider(256, 256);
        // With the same x and y, zoom 8 gives no tile and zoom 9 gives one, so 9 is the lowest
        // zoom served; the URL orders zoom, then y (195), then x (145).
        assertNull(topo.getTileUrl(145, 195, 8));
        assertEquals("https://services.arcgisonline.com/arcgis/rest/services/USA_Topo_Maps/MapServer/WMTS/tile/1.0.0/"
                + "USA_Topo_Maps/default/GoogleMapsCompatible/9/195/145.jpg", topo.getTileUrl(145, 195, 9).toString());
        assertNotNull(topo.getTileUrl(9320, 12525, 15));
        // 18640,25050 is the child of 9320,12525 one zoom deeper (each doubled), so the same area
        // is served at 15 and refused at 16, which makes 15 the top zoom.
        assertNull(topo.getTileUrl(18640, 25050, 16));

        NationalMapTileProvider national = new NationalMapTileProvider(256, 256);
        assertNull(national.getTileUrl(1, 3, 2));
        assertEquals("https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/WMTS/tile/1.0.0/"
                + "USGSTopo/default/GoogleMapsCompatible/3/3/2.jpg", national.getTileUrl(2, 3, 3).toString());
        assertNotNull(national.getTileUrl(18640, 25050, 16));
        assertNull(national.getTileUrl(37280, 50100, 17));

        // NOAA charts: zooms 4 to 19, and only tiles touching 20N-70N, 170W-60W.
        NoaaChartTileProvider noaa = new NoaaChartTileProvider(256, 256);
        assertNull(noaa.getTileUrl(2, 6, 3));
        assertEquals("https://tileservice.charts.noaa.gov/tiles/wmts/50000_1/GoogleMapsCompatible/4/6/4.png",
                noaa.getTileUrl(4, 6, 4).toString());
        assertNotNull(noaa.getTileUrl(149103, 200402, 19));
        assertNull(noaa.getTileUrl(298206, 400804, 20));
        assertNull(noaa.getTileUrl(8, 5, 4));   // Europe
        assertNull(noaa.getTileUrl(4, 9, 4));   // south of 20N
    }
}
