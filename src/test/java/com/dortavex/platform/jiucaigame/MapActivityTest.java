/*
 * Checks what MapActivity draws and what it answers to the form. The assertions read private
 * fields of BaiduMap and the overlay options through ReflectionHelpers.getField, so they depend on
 * the map classes on the test classpath keeping the fields overlays, mapStatus, radius, center,
 * position, latitude and longitude. One test opens the map from the form's distance layout,
 * changes the radius in the settings dialog and hands the result back. The other destroys the
 * screen before a location fix arrives and expects nothing to be drawn.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class MapActivityTest extends ServerTestCase {

    private static void assertAt(LatLng point, double latitude, double longitude) {
        // Doubles read back from the map are compared within 1e-9.
        assertEquals(latitude, (double) getField(point, "latitude"), 1e-9);
        assertEquals(longitude, (double) getField(point, "longitude"), 1e-9);
    }

    /** The map shows a circle of this radius and a marker at this point, and is centred there. */
    private static void assertDrawn(MapActivity map, int metres, double latitude, double longitude) {
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.mapView)).getMap();
        List<OverlayOptions> overlays = getField(baiduMap, "overlays");
        assertEquals(2, overlays.size());
        assertEquals(metres, (int) getField(overlays.get(0), "radius"));
        assertAt(getField(overlays.get(0), "center"), latitude, longitude);
        assertAt(getField(overlays.get(1), "position"), latitude, longitude);
        assertAt(getField(getField(baiduMap, "mapStatus"), "target"), latitude, longitude);
    }

    @Test
    public void drawsTheRadiusAroundTheFixAndTheFormShowsTheChoice() throws Exception {
        placeDevice(39.915, 116.404);
        MakeHongbaoActivity form = MakeHongbaoActivityTest.openForm();
        Intent started = MakeHongbaoActivityTest.open(form, R.id.lytDistance);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent(started)).setup().get();
        // Runs the queued main-looper tasks so that work posted during start-up has finished
        // before the overlays are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first drawing uses a 10000 m radius.
        assertDrawn(map, 10000, 39.915, 116.404);

        map.findViewById(R.id.txtSetting).performClick();
        // Choice 3 in the radius dialog gives 5000 m, which the form later shows as its 5 km
        // label.
        MakeHongbaoActivityTest.tapInDialog(R.id.radioGroupRadius, 3);
        assertDrawn(map, 5000, 39.915, 116.404);
        map.findViewById(R.id.btnBack).performClick();
        assertTrue(map.isFinishing());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(116.404, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(39.915, result.getDoubleExtra("latitude", 0), 1e-9);
        MakeHongbaoActivityTest.returnTo(form, started, map);
        assertEquals("附近5公里", ((TextView) form.findViewById(R.id.txtDistance)).getText().toString());
    }

    @Test
    public void aFixAfterTheScreenIsLeftIsNotDrawn() throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        BaiduMap baiduMap = ((MapView) controller.get().findViewById(R.id.mapView)).getMap();
        // The screen is fully torn down before placeDevice supplies a fix.
        controller.pause().stop().destroy();
        placeDevice(39.915, 116.404);
        // Advances the looper by 3 seconds so that any delayed callback has had its chance to
        // draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((List<?>) getField(baiduMap, "overlays")).size());
    }
}
