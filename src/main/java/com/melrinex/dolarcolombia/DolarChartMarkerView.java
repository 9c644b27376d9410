package com.melrinex.dolarcolombia;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Marcadores para mostrar información de la gráfica
 */
public class DolarChartMarkerView extends MarkerView {
    private SimpleDateFormat formatolargo;
    private SimpleDateFormat formatocorto;
    private NumberFormat formatonumero;
    private LineChart chart;

    private TextView tvContent;

    public DolarChartMarkerView (Context context, int layoutResource, LineChart chart, NumberFormat nf, SimpleDateFormat sdfc, SimpleDateFormat sdfl){
        super(context, layoutResource);

        formatonumero = nf;
        formatocorto = sdfc;
        formatolargo = sdfl;

        // this markerview only displays a textview
        tvContent = (TextView) findViewById(R.id.tvContent);
        this.chart = chart;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        try{
            int xIndex = e.getXIndex();
            // Reads the label for this point by its x index from the chart's own x values. The
            // index must be within that list.
            String fecha = chart.getLineData().getXVals().get(xIndex);
            // The label must match the pattern passed as sdfc. If it doesn't parse, the catch
            // shows only the number, without a date.
            Date fd = formatocorto.parse(fecha);
            String fechaFormato = formatolargo.format(fd);
            tvContent.setText(capitalize(fechaFormato) +": " + formatonumero.format(e.getVal()));
        } catch (ParseException ex){
            ex.printStackTrace();
            tvContent.setText(formatonumero.format(e.getVal()));
        }
    }

    private String capitalize(String input) {
        // Upper-cases only the first character. An empty string throws
        // StringIndexOutOfBoundsException.
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }
}
