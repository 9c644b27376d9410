/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here), written from this app's
 * calls alone: only the members that GraficaFragment and the DolarChart classes use.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/** A y axis: whether it is drawn, its grid's dashes and how its labels are written. */
public class YAxis {
    private boolean enabled = true;
    private float[] gridDashes;
    private YAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Grid lines of dashes lineLength long and spaceLength apart; phase is not used here. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashes = new float[]{lineLength, spaceLength};
    }

    public float[] getGridDashes() {
        return gridDashes;
    }

    public void setValueFormatter(YAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
