/*
 * Currency calculator screen that converts an amount between Colombian pesos and US dollars, using
 * the rate MainActivity returns for a chosen date. onCreateView seeds the date, amount and
 * direction from defaults, then from the fragment arguments, then from any saved state, and reruns
 * the calculation if a result had been shown. Button clicks reach onClick, which opens the date
 * picker, runs calcular, or shares the result text through MainActivity. The s-prefixed fields
 * hold the form between these steps and are written to the bundle in onSaveInstanceState, while
 * the date and number formats come from the activity when the view is created.
 */
package com.melrinex.dolarcolombia;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalculadoraFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the form and onCreateView reads it back.
     */
    public static final String STATE_FECHA="STATE_FECHA";
    public static final String STATE_MONTO="STATE_MONTO";
    public static final String STATE_TIPO="STATE_TIPO";
    public static final String STATE_CALCULADO="STATE_CALCULADO";

    /**
     * Last known form values: the date text in the short format, the amount, the id of the checked
     * radio button, and whether a result card has been shown.
     */
    String sFecha;
    Double sMonto;
    int sTipo;
    Boolean sCalculado;

    /**
     * Supplied by MainActivity in onCreateView. The short format parses and prints the date field,
     * the long one prints the date inside the result, and the number format backs doubleToString,
     * so calcular and the date listener need onCreateView to have run first.
     */
    SimpleDateFormat formatolargo;
    SimpleDateFormat formatocorto;
    NumberFormat formatoNumero;

    /**
     * Metodo que prepara la vista del fragment
     * @param inflater inflater principal de la activity
     * @param container viewgroup donde se inserta el layout del fragment
     * @param savedInstanceState bundle con el estado guardado del fragment
     * @return el layout principal del fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_calculadora, container, false);
        AppCompatActivity act = (AppCompatActivity)getActivity();
        MainActivity ma = (MainActivity)getActivity();
        ma.setCargarMenuActualizarToolbar(false);

        // The toolbar lives in this fragment's layout and becomes the activity's action bar, so
        // each screen brings its own toolbar.
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        if(toolbar!=null) {
            act.setSupportActionBar(toolbar);
        }
        if(toolbar!=null) {
            toolbar.setTitle(getResources().getString(R.string.calculadora));
        }
        // The drawer is in the activity's layout, so it is looked up on the activity. The toggle
        // links it to this fragment's toolbar, and syncState sets the indicator to match whether
        // the drawer is open.
        DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                act,drawer,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        if(toolbar!=null) {
            if (act.getSupportActionBar() != null)
                act.getSupportActionBar().setDisplayShowHomeEnabled(true);
            if (act.getSupportActionBar() != null)
                act.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        formatolargo = ma.getFormatoFechaLargo();
        formatocorto = ma.getFormatoFechaCorto();
        formatoNumero = ma.getFormatoNumero();

        EditText montoTV = (EditText)view.findViewById(R.id.calculadora_monto_valor);
        TextView fechaTV = (TextView)view.findViewById(R.id.calculadora_fecha_valor);

        CardView cardRespuesta = (CardView)view.findViewById(R.id.card_respuesta);
        // The result card stays hidden until calcular finds a rate and makes it visible.
        cardRespuesta.setVisibility(View.GONE);

        RadioGroup radio = (RadioGroup)view.findViewById(R.id.seleccionar_moneda);

        Button botonFecha = (Button)view.findViewById(R.id.calculadora_set_fecha);
        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // id.
        botonFecha.setOnClickListener(this);
        Button botonCalcular = (Button)view.findViewById(R.id.calculadora_calcular);
        botonCalcular.setOnClickListener(this);
        Button botonCompartir = (Button)view.findViewById(R.id.calculadora_compartir);
        botonCompartir.setOnClickListener(this);

        // Defaults are today's date, an amount of 1000, the peso-to-dollar direction, and no
        // result shown.
        sFecha = formatocorto.format(new Date());
        sMonto = 1000.0D;
        sTipo = R.id.pesos_dolares;
        sCalculado = false;

        // Arguments are applied before the saved state, so after a recreation the saved date wins
        // over the one the fragment was opened with.
        if(getArguments()!=null){
            Bundle datos = getArguments();
            sFecha = datos.getString("fecha");
        }

        if(savedInstanceState!=null){
            if(savedInstanceState.getString(STATE_FECHA)!=null)
                sFecha = savedInstanceState.getString(STATE_FECHA);
            // getDouble and getInt return 0 for a missing key, so these checks keep the defaults
            // when nothing was saved. A saved amount of 0, which onSaveInstanceState stores for
            // unparseable text, also falls back to 1000. A saved direction of -1, meaning no radio
            // was checked, keeps pesos to dollars.
            if(savedInstanceState.getDouble(STATE_MONTO) > 0)
                sMonto = savedInstanceState.getDouble(STATE_MONTO);
            if(savedInstanceState.getInt(STATE_TIPO) >0)
                sTipo = savedInstanceState.getInt(STATE_TIPO);
            sCalculado = savedInstanceState.getBoolean(STATE_CALCULADO);
        }

        fechaTV.setText(sFecha);
        montoTV.setText(sMonto.toString());
        // radio.check takes a view id, which is why the direction is stored as the checked
        // button's id.
        radio.check(sTipo);

        // The view is passed explicitly because it is not attached to the fragment yet, so
        // getView() inside calcular would return null.
        if(sCalculado){
            calcular(view);
        }

        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_CALCULADORA);

        EventTrack.ViewCalculator.publish();

        return view;
    }

    /**
     * Metodo que implementa la logica de la calculadora
     * @param v view con el layout actual del fragment
     */
    public void calcular(View v){

        // The calculate action is recorded first, so it is logged even when no rate is found for
        // the date.
        MainActivity ma = (MainActivity)getActivity();
        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_CALCULADORA_CALCULAR);

        String fecha;
        Double tasa;
        Date dia;
        View vista;

        // A null argument means the caller relies on the attached view.
        if(v==null){
            vista=getView();
        }else{
            vista=v;
        }

        // This text is used only when no view or date label is available.
        fecha = (new Date()).toString();
        if(vista!=null) {
            TextView fechaTV = (TextView) vista.findViewById(R.id.calculadora_fecha_valor);
            if (fechaTV != null && fechaTV.getText() != null)
                fecha = fechaTV.getText().toString();
        }

        // dia is used only to print the long date. Text that does not parse with the short format
        // falls back to the current date, while darDolar still receives the raw text.
        try {
            dia = formatocorto.parse(fecha);
        }catch(ParseException e) {
            dia = new Date();
        }

        // When no rate comes back, the method does nothing more: the card keeps its visibility and
        // sCalculado is left unchanged.
        Dolar dolar = ma.darDolar(fecha, MainActivity.ACCION_CALCULADORA);

        if(dolar!=null){
            tasa = dolar.getPrecio();

            Double resultadoDolares = 0.0;
            SpannableStringBuilder resultadoTexto;
            Double monto ;
            EditText editMonto = (EditText)vista.findViewById(R.id.calculadora_monto_valor);

            // Empty or non-numeric input counts as 0, which gives a zero result rather than an
            // error.
            try {
                monto = Double.parseDouble(editMonto.getText().toString());
            }catch(NumberFormatException e){
                monto = 0.0;
            }

            //Lee la opcion seleccionada en el RadioGroup de moneda
            RadioGroup radioView = (RadioGroup)vista.findViewById(R.id.seleccionar_moneda);
            int radioButton = radioView.getCheckedRadioButtonId();

            // The two branches differ in the operation, the currency labels and the color of the
            // amount. Any other checked id, including -1 when none is checked, shows a plain error
            // text.
            if(radioButton==R.id.pesos_dolares){


                // Pesos are divided by the pesos-per-dollar rate: 1000 COP at a rate of 4000 gives
                // 0.25 USD. A zero rate gives Infinity or NaN under double arithmetic rather than
                // an exception.
                resultadoDolares = monto/tasa;

                //Texto que muestra el resultado de la conversion
                String mensaje =
                                getResources().getString(R.string.calculadora_respuesta_1)+"\n" +
                                formatolargo.format(dia) + "\n" +
                                getResources().getString(R.string.calculadora_respuesta_2)+"\n"+
                                doubleToString(monto)+" "+getResources().getString(R.string.pesos)+" (COP)\n"+
                                getResources().getString(R.string.calculadora_respuesta_3)+"\n"+
                                doubleToString(resultadoDolares)+" "+getResources().getString(R.string.dolares)+" (USD).\n"+
                                getResources().getString(R.string.calculadora_respuesta_tasa_cambio)+"\n"+
                                "$1 USD = "+
                                doubleToString(tasa)+
                                " COP";



                // The date, amount and result are built as separate spannable pieces so each can
                // be colored over its whole length. The amount and result texts carry their own
                // trailing line break.
                SpannableStringBuilder fechaText = new SpannableStringBuilder(formatolargo.format(dia));
                fechaText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, fechaText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                SpannableStringBuilder resultadoText = new SpannableStringBuilder(
                        doubleToString(resultadoDolares)+" "+getResources().getString(R.string.dolares)+" (USD)\n");
                resultadoText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, resultadoText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                SpannableStringBuilder montoText = new SpannableStringBuilder(doubleToString(monto) + " " + getResources().getString(R.string.pesos) + " (COP)\n");
                montoText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, montoText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                // TextUtils.concat keeps the spans of its pieces and returns a Spanned when any
                // piece has spans, which makes this cast hold. The message runs: heading, date,
                // amount, connecting text, result, and the rate line "$1 USD = rate COP".
                Spanned dollarsMessage = (Spanned) TextUtils.concat(
                        getResources().getString(R.string.calculadora_respuesta_1) + "\n",
                        fechaText,
                        "\n" + getResources().getString(R.string.calculadora_respuesta_2) + "\n",
                        montoText,
                        getResources().getString(R.string.calculadora_respuesta_3) + "\n",
                        resultadoText,
                        getResources().getString(R.string.calculadora_respuesta_tasa_cambio) +
                                "\n" +
                                "$1 USD = " +
                                doubleToString(tasa) +
                                " COP");

                resultadoTexto = new SpannableStringBuilder(dollarsMessage);

            }else if(radioButton==R.id.dolares_pesos){
                // Dollars are multiplied by the rate: 10 USD at 4000 gives 40000 COP.
                Double resultadoPesos = monto*tasa;

                SpannableStringBuilder fechaText = new SpannableStringBuilder(formatolargo.format(dia));
                fechaText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, fechaText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                SpannableStringBuilder montoText = new SpannableStringBuilder(doubleToString(monto) + " " + getResources().getString(R.string.dolares) + " (USD)\n");
                // The entered dollar amount uses the secondary color here, unlike in the
                // peso-to-dollar branch.
                montoText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSecondary)), 0, montoText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                SpannableStringBuilder resultadoText = new SpannableStringBuilder(
                        doubleToString(resultadoPesos)+" "+getResources().getString(R.string.pesos)+" (COP)\n");
                resultadoText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, resultadoText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                Spanned dollarsMessage = (Spanned) TextUtils.concat(
                        getResources().getString(R.string.calculadora_respuesta_1) + "\n",
                        fechaText,
                        "\n" + getResources().getString(R.string.calculadora_respuesta_2) + "\n",
                        montoText,
                        getResources().getString(R.string.calculadora_respuesta_3) + "\n",
                        resultadoText,
                        getResources().getString(R.string.calculadora_respuesta_tasa_cambio) +
                                "\n" +
                                "$1 USD = " +
                                doubleToString(tasa) +
                                " COP");

                resultadoTexto = new SpannableStringBuilder(dollarsMessage);
            }else{

                // Reached only when no known direction is checked; the card is still shown, with
                // this text.
                resultadoTexto = new SpannableStringBuilder("Error");
            }

            CardView cardRespuesta = (CardView)vista.findViewById(R.id.card_respuesta);
            cardRespuesta.setVisibility(View.VISIBLE);

            TextView editResultado = (TextView)vista.findViewById(R.id.calculadora_resultado);
            // SPANNABLE keeps the colors as spans in the displayed text, and setTextSize reads the
            // value as scaled pixels.
            editResultado.setText(resultadoTexto, TextView.BufferType.SPANNABLE);
            editResultado.setTextSize(18);
            // Records that a result is on screen, so a recreated view recomputes it from the
            // restored form.
            sCalculado = true;
        }
    }

    /**
     * Metodo que formatea un double para ser impreso al usuario
     * @param value double que se imprime en pantalla
     * @return string con el valor formateado del double value
     */
    public String doubleToString(double value){

        // Uses the activity's number format, so grouping and decimals follow whatever MainActivity
        // set up; formatoNumero must already be set by onCreateView.
        return formatoNumero.format(value);
    }

    /**
     * Stores the picked date in sFecha in the short format and shows it in the date label. It does
     * not rerun the calculation, so a result on screen keeps the old date until calcular is
     * pressed again.
     */
    private DatePickerDialog.OnDateSetListener myDateListener =
            new DatePickerDialog.OnDateSetListener(){

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar tempCal = Calendar.getInstance();
                    // DatePicker months are zero-based like Calendar's, so they pass through
                    // unchanged, and the time of day stays the current one.
                    tempCal.set(year, month, day);
                    View vista = getView();
                    TextView fechaTV;
                    fechaTV = (TextView)vista.findViewById(R.id.calculadora_fecha_valor);
                    sFecha = formatocorto.format(tempCal.getTime());
                    fechaTV.setText(sFecha);
                }
            };

    /**
     * Metodo que muestra el dialogo para seleccionar una fecha, luego de finalizada
     * la seleccion se ejecuta el metodo que se encarga de actualizar la fecha
     * @param view view con el layout actual del fragment
     */
    public void setDate(View view){

        // The picker always opens on today's date, not on the date currently in the label.
        Calendar cal = Calendar.getInstance();
        AppCompatActivity act = (AppCompatActivity)getActivity();
        MainActivity ma = (MainActivity)getActivity();

        DatePickerDialog dp = new DatePickerDialog(act, myDateListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );

        // The earliest selectable date comes from the activity; when it is null, no lower bound is
        // set.
        Date fechaMinima = ma.getMinFecha();
        if(fechaMinima!=null)
            dp.getDatePicker().setMinDate(fechaMinima.getTime());

        // The latest selectable date is three days after now.
        Calendar tempFecha = Calendar.getInstance();
        tempFecha.add(Calendar.DAY_OF_YEAR, 3);
        Date fechaHoy = tempFecha.getTime();

        dp.getDatePicker().setMaxDate(fechaHoy.getTime());

        dp.show();
    }

    /**
     * Shares the text currently in the result view, followed by " - " and the app's share string,
     * and passes it to MainActivity with the calculator share analytics action.
     */
    private void compartir(){

        View vista = getView();
        if(vista!=null){
            TextView resultadoTV = (TextView)vista.findViewById(R.id.calculadora_resultado);
            if(resultadoTV!=null){

                String mensaje = resultadoTV.getText().toString();
                // The alternation tries \r\n first, so a two-character line break becomes one
                // space rather than two.
                mensaje = mensaje.replaceAll("\\r\\n|\\r|\\n"," ");
                String texto = getResources().getText(R.string.share_string).toString();

                MainActivity ma = (MainActivity)getActivity();
                ma.compartir(mensaje + " - " + texto, MainActivity.ANALYTICS_ACCION_CALCULADORA_COMPARTIR);

            }
        }
    }

    /**
     * Metodo implementado por la intefaz OnClickListener, captura todos los
     * eventos de click de todos los botones del fragment
     * @param view boton donde se produjo el click
     */
    @Override
    public void onClick(View view) {

        MainActivity ma = (MainActivity)getActivity();

        switch (view.getId()){
            case R.id.calculadora_set_fecha:
                setDate(view);
                break;
            case R.id.calculadora_calcular:
                // Calculates from the attached view, then has the activity hide the keyboard.
                calcular(getView());
                ma.ocultarTeclado();
                break;
            case R.id.calculadora_compartir:
                compartir();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Reads the widgets instead of relying on the fields, because the amount and direction can
        // change without updating them. If there is no view, nothing is written and a recreation
        // starts from the defaults and arguments.
        View vista = getView();

        if(vista!=null){
            TextView fechaTV = (TextView)vista.findViewById(R.id.calculadora_fecha_valor);
            if(fechaTV!=null)
                if(fechaTV.getText()!=null)
                    sFecha = fechaTV.getText().toString();

            EditText montoTV = (EditText)vista.findViewById(R.id.calculadora_monto_valor);
            try {
                sMonto = Double.parseDouble(montoTV.getText().toString());
            }catch(NumberFormatException e){
                // Unparseable text is saved as 0, which the restore check in onCreateView treats
                // as missing.
                sMonto = 0.0D;
            }

            RadioGroup tipoRG = (RadioGroup)vista.findViewById(R.id.seleccionar_moneda);
            sTipo = tipoRG.getCheckedRadioButtonId();

            outState.putString(STATE_FECHA, sFecha);
            outState.putDouble(STATE_MONTO, sMonto);
            outState.putInt(STATE_TIPO, sTipo);
            outState.putBoolean(STATE_CALCULADO, sCalculado);
        }

        // super runs after the values have been put into outState.
        super.onSaveInstanceState(outState);
    }

}
