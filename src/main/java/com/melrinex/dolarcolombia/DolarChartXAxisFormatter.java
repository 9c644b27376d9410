/*
 * Turns each x-axis label, a date string in the short format, into the chart's display format with
 * its first letter upper-cased. A label that the short format cannot parse is shown unchanged.
 */
package com.melrinex.dolarcolombia;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DolarChartXAxisFormatter implements XAxisValueFormatter {
    private SimpleDateFormat formatolargo;
    private SimpleDateFormat formatocorto;

    public DolarChartXAxisFormatter(SimpleDateFormat sdfc, SimpleDateFormat sdfl){
        formatocorto = sdfc;
        formatolargo = sdfl;
    }

    private String capitalize(String input) {
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    @Override
    public String getXValue(String fecha, int index, ViewPortHandler viewPortHandler) {
        try{
            Date fd = formatocorto.parse(fecha);
            return capitalize(formatolargo.format(fd));
        } catch (ParseException ex){
            ex.printStackTrace();
            // Falls back to the raw label so the axis still shows something when parsing fails.
            return fecha;
        }
    }
}
