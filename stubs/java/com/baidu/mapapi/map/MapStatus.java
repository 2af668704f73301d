// Stand-in for the Baidu map SDK: a map status, the centre (target) and the zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

    static final float DEFAULT_ZOOM = 12f;

    /** null while the map has no centre yet. */
    final LatLng target;
    final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static class Builder {

        private float zoom = DEFAULT_ZOOM;

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** A status without a target; applied to a map, it keeps the map's centre. */
        public MapStatus build() {
            return new MapStatus(null, zoom);
        }
    }
}
