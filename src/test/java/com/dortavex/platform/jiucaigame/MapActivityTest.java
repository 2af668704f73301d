package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class MapActivityTest extends ServerTestCase {

    /** The map shows a marker and a circle of this radius at this point, and is centred there. */
    private static void assertDrawn(MapActivity map, int metres, double latitude, double longitude) {
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.mapView)).getMap();
        List<OverlayOptions> overlays = getField(baiduMap, "overlays");
        assertEquals(2, overlays.size());
        CircleOptions circle = (CircleOptions) overlays.get(0);
        assertEquals(metres, (int) getField(circle, "radius"));
        for (LatLng point : new LatLng[]{getField(circle, "center"), getField((MarkerOptions) overlays.get(1), "position"),
                getField((MapStatus) getField(baiduMap, "mapStatus"), "target")}) {
            assertEquals(latitude, (double) getField(point, "latitude"), 1e-9);
            assertEquals(longitude, (double) getField(point, "longitude"), 1e-9);
        }
    }

    @Test
    public void drawsTheRadiusAroundTheFixAndTheFormShowsTheChoice() throws Exception {
        MakeHongbaoActivityTest.fixAt(116.404, 39.915);
        MakeHongbaoActivity form = MakeHongbaoActivityTest.openForm();
        form.findViewById(R.id.lytDistance).performClick();
        Intent started = shadowOf(form).getNextStartedActivityForResult().intent;
        MapActivity map = Robolectric.buildActivity(MapActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertDrawn(map, 10000, 39.915, 116.404);

        map.findViewById(R.id.txtSetting).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroupRadius)).getChildAt(3).performClick();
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
    public void waitsForAFixAndTheBackKeyReturnsTheChoiceToo() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ((List<?>) getField(((MapView) map.findViewById(R.id.mapView)).getMap(), "overlays")).size());

        MakeHongbaoActivityTest.fixAt(116.41, 39.92);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.findViewById(R.id.txtSetting).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroupRadius)).getChildAt(0).performClick();
        MakeHongbaoActivityTest.fixAt(116.5, 40.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertDrawn(map, 1000, 39.92, 116.41);

        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(map.isFinishing());
        assertEquals(1, shadowOf(map).getResultIntent().getIntExtra("distance", 0));
        assertEquals(116.41, shadowOf(map).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
    }
}
