// Stand-in for the Baidu map SDK: what BaiduMap.addOverlay takes (a marker or a circle).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
