/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here), written from this app's
 * calls alone: only the members that GraficaFragment and the DolarChart classes use.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

/** The x axis: where its labels go and how they are written. */
public class XAxis {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private XAxisValueFormatter valueFormatter;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setValueFormatter(XAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public XAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
