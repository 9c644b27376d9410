package com.melrinex.dolarcolombia;

import java.io.Serializable;

/**
 * One point of the chart as the rates service sends it: f is the date (yyyy-MM-dd) and p the
 * price.
 */
public class GraficaValor implements Serializable {
    private String f;
    private double p;

    public String getF() {
        return f;
    }

    public double getP() {
        return p;
    }
}
