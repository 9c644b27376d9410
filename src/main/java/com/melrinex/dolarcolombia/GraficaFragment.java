/*
 * Draws a line chart of the dollar series that MainActivity holds as a Grafica, and lets the user
 * pick how many points to show, reset the zoom or request fresh data. The periodo field is the
 * number of entries drawn. onCreateView sets it, pintarGrafica and the period dialog change it,
 * and onSaveInstanceState keeps it for recreation. pintarGrafica takes the first periodo entries
 * of the list and reverses them, so the list's first entry is drawn at the right end. The x labels
 * are date strings that the marker view and the x-axis formatter parse back with the short date
 * format.
 */
package com.melrinex.dolarcolombia;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Clase que maneja la vista de la gráfica
 */
public class GraficaFragment extends Fragment implements View.OnClickListener{
    /**
     * These are counts of entries taken from the list, not calendar spans. They are also the cases
     * of the title switch, and the 15 value is the one that turns on point circles.
     */
    public static final int PERIODO_DE_TIEMPO_15_DIAS = 15;
    public static final int PERIODO_DE_TIEMPO_MES = 30;
    public static final int PERIODO_DE_TIEMPO_TRIMESTRE = 90;
    public static final int PERIODO_DE_TIEMPO_SEMESTRE = 180;
    public static final int PERIODO_DE_TIEMPO_ANO = 360;

    public static final int GRAFICA_NUMERO_DIAS = 15;
    /**
     * Current number of points. Holds any positive value restored from saved state, not only the
     * constants.
     */
    int periodo;
    int periodo_default;
    public final static String STATE_PERIODO = "STATE_PERIODO";

    /**
     * The label order must match the dialog indices 0 to 4 and the title switch in pintarGrafica.
     */
    CharSequence[] periodos = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_grafica, container, false);

        periodos = new CharSequence[]{
                getResources().getString(R.string.last_15_days),
                getResources().getString(R.string.last_month),
                getResources().getString(R.string.last_quarter),
                getResources().getString(R.string.last_semester),
                getResources().getString(R.string.last_year)};
        periodo_default = PERIODO_DE_TIEMPO_15_DIAS; //default 15 días

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // The host must be MainActivity, or this cast throws ClassCastException.
        MainActivity ma = (MainActivity)getActivity();
        ma.setCargarMenuActualizarToolbar(false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.grafica));
        }

        // The drawer lives in the activity's layout, so it is looked up there and not in this
        // fragment's view. The toggle links it to this fragment's own toolbar.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        if (toolbar != null){
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        Button botonTiempo = (Button) v.findViewById(R.id.boton_tiempo);
        botonTiempo.setOnClickListener(this);

        Button botonReset = (Button) v.findViewById(R.id.boton_reset);
        botonReset.setOnClickListener(this);

        Button botonActualizar = (Button) v.findViewById(R.id.boton_actualizar);
        botonActualizar.setOnClickListener(this);

        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_GRAFICA);
        EventTrack.ViewChart.publish();

        // getInt returns 0 when the key is absent, so only a positive saved value is restored;
        // otherwise the chart starts at 15 entries.
        if (savedInstanceState != null && savedInstanceState.getInt(STATE_PERIODO) > 0){
            periodo = savedInstanceState.getInt(STATE_PERIODO);
        } else {
            periodo = periodo_default;
        }
        
        // The new view is passed in because getView() returns null until onCreateView has
        // returned.
        pintarGrafica(v, periodo);

        return v;
    }

    /*Pintar la gráfica según los datos recolectados*/
    @SuppressWarnings("deprecation")
    public void pintarGrafica(View v, int tiempo){
        // A null view comes from callers after creation, such as the period dialog, so the
        // fragment's attached view is used.
        if (v == null){
            v = getView();
        }

        // A tiempo of 0 or less keeps the current periodo, so the chart can be redrawn without
        // changing the period.
        if (tiempo > 0){
            periodo = tiempo;
        }

        MainActivity ma = (MainActivity) getActivity();
        try {
            LineChart grafica = (LineChart) v.findViewById(R.id.grafica);
            ArrayList<Entry> valsComp = new ArrayList<>();
            ArrayList<Float> valores = new ArrayList<>();
            ArrayList<String> fechas = new ArrayList<>();
            // With no Grafica the lists stay empty and the chart is still set up, with an empty
            // data set.
            Grafica grafica_valor =ma.getGrafica();
            if (grafica_valor != null){
                ArrayList<GraficaValor> dolares =  grafica_valor.getDolares();

                // Takes at most periodo entries. For example, periodo 30 with 20 stored entries
                // gives 20 points.
                for (int i = 0; i < dolares.size() && i < periodo; i++) {
                    valores.add((float) dolares.get(i).getP());
                    fechas.add(dolares.get(i).getF());
                }

                // Both lists are reversed together so each value stays paired with its date. For
                // example, [a, b, c] becomes x 0 = c, x 1 = b, x 2 = a.
                Collections.reverse(valores);
                Collections.reverse(fechas);

                for (int i = 0; i < valores.size(); i++) {
                    // The x index i must match the index of the same date in fechas, because the
                    // marker view reads the label at that index.
                    valsComp.add(new Entry(valores.get(i), i));
                }
            }

            LineDataSet setComp1 = new LineDataSet(valsComp, getResources().getString(R.string.app_name));
            setComp1.setColor(getResources().getColor(R.color.colorPrimary));
            setComp1.setCircleColor(getResources().getColor(R.color.colorPrimary));
            setComp1.setLineWidth(1.75f);
            // Point circles are drawn only for the 15-entry view. Longer periods draw a bare line.
            if (periodo == PERIODO_DE_TIEMPO_15_DIAS) { //Si es 15 días poner el circulo
                setComp1.setCircleRadius(3f);
            } else {
                setComp1.setCircleRadius(0f);
            }
            // This formatter returns an empty string, so no value text is drawn above the points.
            setComp1.setValueFormatter(new DolarChartValueFormatter(ma.getFormatoNumero()));

            // fechas become the x labels, in the same order as the entries.
            LineData data = new LineData(fechas, setComp1);
            grafica.setData(data);
            grafica.invalidate();

            grafica.setDrawGridBackground(false);

            //Set marker
            DolarChartMarkerView mv = new DolarChartMarkerView(ma.getApplicationContext(), R.layout.dolarchart_marker_view, grafica, ma.getFormatoNumero(), ma.getFormatoFechaCorto(), ma.getFormatoFechaLargo());
            // The marker gets the chart so it can look up the date label by x index. It parses
            // that label with the short format and shows it in the long format.
            grafica.setMarkerView(mv);

            grafica.getLegend().setEnabled(false);

            grafica.getAxisRight().setEnabled(false);

            // dashed grid lines
            grafica.getAxisLeft().enableGridDashedLine(5f, 5f, 0f);

            grafica.getAxisLeft().setValueFormatter(new DolarChartYAxisFormatter(ma.getFormatoNumero()));

            // disable touch zoom for y-axis
            grafica.setScaleYEnabled(false);

            // The axis labels use the chart date format as output, which differs from the long
            // format that the marker uses.
            grafica.getXAxis().setValueFormatter(new DolarChartXAxisFormatter(ma.getFormatoFechaCorto(), ma.getFormatoFechaGrafica()));

            grafica.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            grafica.setDescriptionColor(getResources().getColor(R.color.colorPrimary));
            grafica.setDrawMarkerViews(true);
            grafica.setDescription("");
            grafica.setNoDataTextDescription("You need to provide data for the chart.");

            grafica.setTouchEnabled(true);
            grafica.setDragEnabled(true);
            grafica.setScaleEnabled(true);

            TextView ref = (TextView)v.findViewById(R.id.titulo_grafica);
            // A periodo that matches no case, such as an odd restored value, leaves the title text
            // unchanged.
            switch (periodo) {
                case PERIODO_DE_TIEMPO_15_DIAS:
                    ref.setText(periodos[0]);
                    break;
                case PERIODO_DE_TIEMPO_MES:
                    ref.setText(periodos[1]);
                    break;
                case PERIODO_DE_TIEMPO_TRIMESTRE:
                    ref.setText(periodos[2]);
                    break;
                case PERIODO_DE_TIEMPO_SEMESTRE:
                    ref.setText(periodos[3]);
                    break;
                case PERIODO_DE_TIEMPO_ANO:
                    ref.setText(periodos[4]);
                    break;
            }

            // The animation runs only when the user's preference allows it.
            if (ma.getPreferencia_animar()){
                grafica.animateX(500);
            }
        } catch (Error e){
            // Only Error subclasses reach this handler; a RuntimeException from the block above
            // passes to the caller.
            Toast.makeText(ma.getApplicationContext(), R.string.error_grafica, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.boton_reset:
                // The chart is found in the fragment's view because v here is the button that was
                // clicked.
                LineChart grafica = (LineChart) getView().findViewById(R.id.grafica);
                grafica.fitScreen(); //Reset zoom
                Toast.makeText(getActivity(), R.string.grafica_reset, Toast.LENGTH_SHORT).show();
                break;
            case R.id.boton_actualizar:
                MainActivity ma = (MainActivity)getActivity();
                // The toast appears right after this call returns; the chart is not redrawn here.
                ma.darGraficaAPI(MainActivity.ACCION_GRAFICA);
                Toast.makeText(getActivity(), R.string.grafica_update, Toast.LENGTH_SHORT).show();
                break;
            case R.id.boton_tiempo: //Se presionó el botón para seleccionar el período de tiempo que se muestra en la gráfica.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setItems(periodos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into periodos; any other index leaves periodo as it
                        // was before the redraw.
                        switch (which) { // Puede ser 15 días, 1 mes, 1 trimestre, 6 meses, 1 año
                            case 0:
                                periodo = PERIODO_DE_TIEMPO_15_DIAS;
                                break;
                            case 1:
                                periodo = PERIODO_DE_TIEMPO_MES;
                                break;
                            case 2:
                                periodo = PERIODO_DE_TIEMPO_TRIMESTRE;
                                break;
                            case 3:
                                periodo = PERIODO_DE_TIEMPO_SEMESTRE;
                                break;
                            case 4:
                                periodo = PERIODO_DE_TIEMPO_ANO;
                                break;
                        }
                        //Redibujar con el nuevo período de tiempo
                        pintarGrafica(getView(), periodo);
                    }
                });
                builder.setTitle(getResources().getString(R.string.select_time));
                builder.show();
                break;
        }
    }

    /**
     * Saves periodo, which onCreateView restores only when it is greater than zero.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PERIODO, periodo);
    }
}
