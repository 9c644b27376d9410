/*
 * Lets the user pick a date and asks MainActivity to show the historical value for it. The chosen
 * date is kept as text in a TextView, written with MainActivity's short date format. The text is
 * set to today on creation, replaced by the date picker and read back when the user asks to see
 * the value. sFecha and sCalculado carry that text and a flag across recreation through the saved
 * state. The picker is limited to dates from MainActivity's minimum date, when it has one, up to
 * three days after today.
 */
package com.melrinex.dolarcolombia;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Clase que maneja la vista para ver el histórico
 */
public class HistoricoFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key for the date text.
     */
    public final static String STATE_FECHA = "STATE_FECHA";
    /**
     * Bundle key for the flag that onCreateView checks before showing the value again.
     */
    public final static String STATE_CALCULADO = "STATE_CALCULADO";

    String sFecha;
    Boolean sCalculado;
    SimpleDateFormat formatocorto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.content_historico, container, false);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        MainActivity ma = (MainActivity)getActivity();
        ma.setCargarMenuActualizarToolbar(false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.historico));
        }

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        Button botonFecha = (Button) v.findViewById(R.id.historico_set_fecha);
        botonFecha.setOnClickListener(this);
        Button botonVer = (Button) v.findViewById(R.id.historico_ver);
        botonVer.setOnClickListener(this);

        if (toolbar != null){
            if (activity.getSupportActionBar() != null){
                activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            if (activity.getSupportActionBar() != null){
                activity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            }
        }

        formatocorto = ma.getFormatoFechaCorto();

        TextView fecha = (TextView)v.findViewById(R.id.historico_fecha_valor);
        Date thisDate = new Date();
        // Defaults to today in the short format. A saved date below replaces it only when the
        // bundle holds one.
        sFecha = formatocorto.format(thisDate);
        sCalculado = false;

        if (savedInstanceState != null){
            if (savedInstanceState.getString(STATE_FECHA) != null){
                sFecha = savedInstanceState.getString(STATE_FECHA);
            }
            // getBoolean returns false when the key is missing.
            sCalculado = savedInstanceState.getBoolean(STATE_CALCULADO);
        }

        fecha.setText(sFecha);

        if (sCalculado){
            mostrarHistorico();
        }

        EventTrack.ViewHistorical.publish();
        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_HISTORICO);
        return v;
    }

     /**
      * Writes the picked date into the TextView only. The value is shown once the user presses the
      * view button.
      */
     private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {

         @Override
         public void onDateSet(DatePicker picker,
                               int year, int month, int day) {
             Calendar cal = Calendar.getInstance();
             // month is 0-based, which matches Calendar.set. The time-of-day fields keep the
             // current time, but only the date part is formatted.
             cal.set(year, month, day);
             TextView fecha = (TextView) getView().findViewById(R.id.historico_fecha_valor);
             fecha.setText(formatocorto.format(cal.getTime()));
         }
     };

    public void setDate(View v) {

        // The dialog always opens on today, not on the date currently shown.
        Calendar cal = Calendar.getInstance();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, myDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        Date firstDate = ((MainActivity)getActivity()).getMinFecha();
        // Without a minimum date from MainActivity the picker has no lower limit.
        if (firstDate != null) {
            datePickerDialog.getDatePicker().setMinDate(firstDate.getTime());
        }

        // Calendar.add rolls into the next month or year. For example, three days after 30
        // December is 2 January.
        Calendar calMax = Calendar.getInstance();
        //La fecha máxima es la fecha actual más 3 días
        calMax.add(Calendar.DAY_OF_YEAR, 3);
        Date lastDate = calMax.getTime();
        datePickerDialog.getDatePicker().setMaxDate(lastDate.getTime());
        datePickerDialog.show();
    }

    private void mostrarHistorico(){
        TextView fecha = (TextView)getView().findViewById(R.id.historico_fecha_valor);
        // Reads the TextView text rather than sFecha, so a date just picked in the dialog is the
        // one sent.
        String fechaFinal = fecha.getText().toString();
        ((MainActivity)getActivity()).mostrarHistorico(fechaFinal);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.historico_set_fecha:
                setDate(v);
                break;
            case R.id.historico_ver:
                mostrarHistorico();
                break;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        // With no view nothing is saved, so recreation falls back to today's date and false.
        View vRoot =getView();
        if (vRoot != null){
            TextView fecha = (TextView)vRoot.findViewById(R.id.historico_fecha_valor);
            if (fecha != null && fecha.getText() != null){
                // Copies the shown text into sFecha so a picked date survives recreation.
                this.sFecha = fecha.getText().toString();
            }
            outState.putString(STATE_FECHA, sFecha);
            outState.putBoolean(STATE_CALCULADO, sCalculado);
        }

        super.onSaveInstanceState(outState);
    }
}
