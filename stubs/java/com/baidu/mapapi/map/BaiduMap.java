// Stand-in for the Baidu map SDK: the map of a MapView. It keeps the map type, the map status
// (centre and zoom) and the overlays it is given; nothing is drawn.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    private int mapType = 1;
    private MapStatus mapStatus = new MapStatus(null, MapStatus.DEFAULT_ZOOM);
    private List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();

    BaiduMap() {
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setMapStatus(MapStatusUpdate mapStatusUpdate) {
        mapStatus = mapStatusUpdate.applyTo(mapStatus);
    }

    public void clear() {
        overlays.clear();
    }

    public void addOverlay(OverlayOptions overlayOptions) {
        overlays.add(overlayOptions);
    }
}
