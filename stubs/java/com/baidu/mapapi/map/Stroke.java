// Stand-in for the Baidu map SDK: the outline of a circle overlay (width in pixels, ARGB colour).
package com.baidu.mapapi.map;

public class Stroke {

    private final int width;
    private final int color;

    public Stroke(int width, int color) {
        this.width = width;
        this.color = color;
    }
}
