/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here), written from this app's
 * calls alone: only the members that GraficaFragment and the DolarChart classes use.
 */
package com.github.mikephil.charting.utils;

/** The chart's zoom and drag: the x and y scale and the translation in pixels. */
public class ViewPortHandler {
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float transX;
    private float transY;

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getTransX() {
        return transX;
    }

    public float getTransY() {
        return transY;
    }

    /** Zooms by the given factors, never below the whole chart. */
    public void zoom(float factorX, float factorY) {
        scaleX = Math.max(1f, scaleX * factorX);
        scaleY = Math.max(1f, scaleY * factorY);
    }

    public void translate(float dx, float dy) {
        transX += dx;
        transY += dy;
    }

    /** Keeps the zoomed content covering the view: maxX and maxY are how far it overhangs. */
    public void limitTranslation(float maxX, float maxY) {
        transX = Math.min(0f, Math.max(-maxX, transX));
        transY = Math.max(0f, Math.min(maxY, transY));
    }

    public void fitScreen() {
        scaleX = 1f;
        scaleY = 1f;
        transX = 0f;
        transY = 0f;
    }
}
