/*
 * Shows the exchange rate for one date, held in fecha, and lets the user step a day back or
 * forward, open the calculator or share that date. onCreateView sets up the toolbar and drawer
 * toggle and takes the date from the arguments, the saved state or today. It then calls
 * mostrarDolarMainFragment, which asks the hosting MainActivity for the Dolar of that date. That
 * method fills the date labels, price, buy and sell values, trend arrow, summary and two
 * conversion tables. The host must be a MainActivity, since its formatters and lookups are used
 * throughout, and the date survives recreation through onSaveInstanceState.
 */
package com.melrinex.dolarcolombia;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores fecha and onCreateView reads it back.
     */
    public static final String STATE_FECHA = "STATE_FECHA";

    /**
     * Taken from MainActivity in onCreateView: formatoJson turns dates into and out of the strings
     * used for lookups and navigation, and formatotexto gives the longer text that is shown and
     * shared.
     */
    SimpleDateFormat formatoJson, formatotexto;
    NumberFormat formatoNumero;

    /**
     * fecha is the date currently shown, in formatoJson form; fechaAnterior is the one held before
     * the last successful display, and fechaNoEncontrada reloads it.
     */
    private String fecha, fechaAnterior;
    /**
     * Fixed amounts, set in onCreateView, that become the rows of the two conversion tables; each
     * array holds 15 values.
     */
    Double[] valoresCOP, valoresUSD;

    /**
     * Root view from onCreateView, cleared in onDestroyView so the fragment does not keep a
     * destroyed view hierarchy.
     */
    protected View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.content_main, container, false);
        mView = view;

        // Both casts assume the host is a MainActivity; any other activity throws
        // ClassCastException here.
        AppCompatActivity act = (AppCompatActivity) getActivity();
        MainActivity actPrincipal = (MainActivity) getActivity();

        // The content stays hidden until mostrarDolarMainFragment finds a rate, so until then only
        // the loading panel shows.
        View contePrincipal = view.findViewById(R.id.main_contenido);
        contePrincipal.setVisibility(View.GONE);

        actPrincipal.setCargarMenuActualizarToolbar(true);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // Toolbar steps are guarded for a layout without a toolbar view; the drawer toggle below
        // is built either way.
        if (toolbar != null) {
            act.setSupportActionBar(toolbar);
        }

        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.app_name));
        }

        // The drawer is in the activity layout, not in this fragment's view, so it is looked up on
        // the activity; the toggle ties the toolbar's home button to it.
        DrawerLayout drawer = act.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(act, drawer,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        if (toolbar != null) {
            act.getSupportActionBar().setDisplayShowHomeEnabled(true);
            act.getSupportActionBar().setIcon(R.drawable.ic_launcher_toolbar);
            act.getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        }

        // The formatters must be set before the date is chosen below, since the today fallback
        // formats with formatoJson.
        formatoJson = actPrincipal.getFormatoFechaCorto();
        formatotexto = actPrincipal.getFormatoFechaLargo();
        formatoNumero = actPrincipal.getFormatoNumero();

        String fechaArgumentos = null;
        if (getArguments() != null) {
            fechaArgumentos = getArguments().getString("fecha");
        }

        // Date priority: an explicit fecha argument first, then the date saved before recreation,
        // then today.
        if (fechaArgumentos != null) {
            fecha = fechaArgumentos;
        } else if (savedInstanceState != null && savedInstanceState.getString(STATE_FECHA) != null) {
            fecha = savedInstanceState.getString(STATE_FECHA);
        } else {
            fecha = formatoJson.format(new Date());
        }

        // Starting both fields equal means fechaNoEncontrada falls back to this same date if the
        // first lookup fails.
        fechaAnterior = fecha;

        // The automatic update runs only on a plain launch with the preference on; a fragment
        // opened with arguments skips it.
        if (actPrincipal.getPreferencia_actualizar() && getArguments() == null) {
            actPrincipal.actualizarDolarAutomaticamente(false);
        }

        Button boton1 = view.findViewById(R.id.main_anterior);
        boton1.setOnClickListener(this);

        Button boton2 = view.findViewById(R.id.main_siguiente);
        boton2.setOnClickListener(this);

        Button boton3 = view.findViewById(R.id.main_claculadora);
        boton3.setOnClickListener(this);

        Button boton4 = view.findViewById(R.id.main_compartir);
        boton4.setOnClickListener(this);

        // These arrays must be filled before mostrarDolarMainFragment runs, because it builds both
        // tables from them.
        valoresCOP = new Double[]{1000d, 2000d, 3000d, 4000d, 5000d, 10000d,
                20000d, 30000d, 40000d, 50000d, 100000d, 200000d, 500000d, 1000000d, 5000000d};
        valoresUSD = new Double[]{1d, 5d, 10d, 15d, 20d, 25d, 50d, 100d, 200d, 300d, 400d, 500d,
                1000d, 2000d, 5000d};

        mostrarDolarMainFragment(view, fecha);

        return view;
    }

    /**
     * Shows the rate for fechaR in the given view, or in getView() when route is null, as the
     * click handlers pass. An empty fechaR means the current fecha. The loading panel shows first;
     * if darDolar returns null nothing else changes and the panel stays visible.
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void mostrarDolarMainFragment(View route, String fechaR) {

        View view;
        if (route == null) {
            view = getView();
        } else {
            view = route;
        }

        view.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

        MainActivity actPrincipal = (MainActivity) getActivity();

        if (fechaR.equals("")) {
            fechaR = fecha;
        }

        Dolar dolar = actPrincipal.darDolar(fechaR, MainActivity.ACCION_MAIN);

        if (dolar != null) {

            actPrincipal.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_DOLAR);

            // The dates shift only on success, so a failed lookup leaves both fecha and
            // fechaAnterior as they were.
            fechaAnterior = fecha;
            fecha = fechaR;

            view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            view.findViewById(R.id.main_contenido).setVisibility(View.VISIBLE);

            TextView text1 = view.findViewById(R.id.dia);
            TextView text2 = view.findViewById(R.id.fecha);
            TextView text3 = view.findViewById(R.id.precio);
            TextView text4 = view.findViewById(R.id.subiobajo);
            TextView text5 = view.findViewById(R.id.resumen);
            TextView text6 = view.findViewById(R.id.preciocompra);
            TextView text7 = view.findViewById(R.id.precioventa);

            Date fecha2 = null;

            // A date string that formatoJson cannot parse only sets both date labels to Error; the
            // price, arrow, summary and tables below are still filled.
            try {
                fecha2 = formatoJson.parse(dolar.getFecha());
                String fechatexto = formatotexto.format(fecha2);

                // The today label appears only when the rate's own date equals today's date in
                // formatoJson form.
                if (dolar.getFecha().equals(formatoJson.format(new Date()))) {
                    text1.setText(R.string.dolar_today);
                    text1.setVisibility(View.VISIBLE);
                } else {
                    text1.setText("");
                    text1.setVisibility(View.GONE);
                }

                text2.setText(actPrincipal.getString(R.string.trm_vigente) + "\n" + fechatexto);

                // The next button is enabled only if buscarDolar finds a rate for the day after
                // this rate's date, so it greys out on the newest known day.
                Calendar fechaMas1 = Calendar.getInstance();
                fechaMas1.setTime(fecha2);
                fechaMas1.add(Calendar.DATE, 1);
                Dolar dolar2 = actPrincipal.buscarDolar(formatoJson.format(fechaMas1.getTime()));

                if (dolar2 == null) {
                    Button siguiente = view.findViewById(R.id.main_siguiente);
                    // From Jelly Bean on, the disabled drawable is used; older versions get a
                    // plain dark grey background instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        siguiente.setBackground(getResources().getDrawable(R.drawable.button_main_disabled));
                    } else {
                        siguiente.setBackgroundColor(Color.DKGRAY);
                    }
                    siguiente.setEnabled(false);
                } else {
                    Button siguiente = view.findViewById(R.id.main_siguiente);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        siguiente.setBackground(getResources().getDrawable(R.drawable.button_main));
                    } else {
                        // On older versions this removes the background, undoing the dark grey set
                        // while the button was disabled.
                        siguiente.setBackgroundResource(0);
                    }
                    siguiente.setEnabled(true);
                }

            } catch (ParseException e) {
                text1.setText("Error");
                text2.setText("Error");
                e.printStackTrace();
            }

            text3.setText("" + formatoNumero.format(dolar.getPrecio()));

            // The exchange-house block shows only when buy and sell are both positive; zero or a
            // negative value in either hides all three of its views.
            if (dolar.getCompra() > 0 && dolar.getVenta() > 0) {

                text6.setText("" + formatoNumero.format(dolar.getCompra()));
                text7.setText("" + formatoNumero.format(dolar.getVenta()));

                view.findViewById(R.id.linea_casas_cambio).setVisibility(View.VISIBLE);
                view.findViewById(R.id.titulo_casas_cambio).setVisibility(View.VISIBLE);
                view.findViewById(R.id.casadecambio).setVisibility(View.VISIBLE);

            } else {
                view.findViewById(R.id.linea_casas_cambio).setVisibility(View.GONE);
                view.findViewById(R.id.titulo_casas_cambio).setVisibility(View.GONE);
                view.findViewById(R.id.casadecambio).setVisibility(View.GONE);
            }

            PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
            Drawable icon;

            // subiobajo code 3 picks a down arrow, 2 an up arrow and any other value the neutral
            // icon, each tinted with SRC_ATOP so only the drawn pixels take the colour.
            if (dolar.getSubiobajo() == 3) {
                icon = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_24dp);
                icon.setColorFilter(getResources().getColor(R.color.colorDown), mMode);
                text4.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else if (dolar.getSubiobajo() == 2) {
                icon = getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_24dp);
                icon.setColorFilter(getResources().getColor(R.color.colorUp), mMode);
                text4.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_trending_neutral_24dp);
                icon.setColorFilter(getResources().getColor(R.color.colorSteady), mMode);
                text4.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            // The summary is translated while still HTML, so phrases containing markup such as the
            // abbr tag can match. fromHtml then parses it and toString keeps only the text.
            // Translation is skipped only when the default locale's ISO 3 language is spa.
            Spanned textoHTML = Html.fromHtml(translateSummary(dolar.getResumen(),
                    Locale.getDefault().getISO3Language()));
            text5.setText(textoHTML.toString());

            // Both tables are rebuilt from this rate's price each time a date is shown.
            TableLayout tablaUSDCOP = view.findViewById(R.id.tablaUSDCOP);
            tablaUSD(tablaUSDCOP, dolar);

            TableLayout tablaCOPUSD = view.findViewById(R.id.tablaCOPUSD);
            tablaCOP(tablaCOPUSD, dolar);

        }
    }

    /**
     * Hides the loading panel and shows fechaAnterior again. It calls getView(), so the fragment's
     * view must still exist.
     */
    public void fechaNoEncontrada() {

        View view = getView();
        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        mostrarDolarMainFragment(view, fechaAnterior);
    }

    // Tabla de Dólares a Pesos
    public void tablaUSD(TableLayout tabla, Dolar dolar) {

        // Clearing first matters because this runs each time a date is shown; without it the rows
        // of every visited date would pile up.
        tabla.removeAllViews();
        // fondoPar flips between 0 and 1 on each row, so the first row takes colorTablebackground2
        // and the second colorTablebackground1.
        int fondoPar = 0;

        for (int i = 0; i < valoresUSD.length; i++) {

            TableRow fila = new TableRow(getContext());

            if (fondoPar == 1) {
                fila.setBackgroundColor(getResources().getColor(R.color.colorTablebackground1));
            } else {
                fila.setBackgroundColor(getResources().getColor(R.color.colorTablebackground2));
            }

            TextView columna1 = new TextView(getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            columna1.setLayoutParams(params);
            columna1.setPadding(10, 10, 10, 10);
            columna1.setText(formatoNumero.format(valoresUSD[i]) + " USD");

            TextView columna2 = new TextView(getContext());
            TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            columna2.setLayoutParams(params2);
            columna2.setPadding(10, 10, 10, 10);
            // Dollars to pesos multiplies by the price: at a price of 4000, the 25 USD row shows
            // 100000 COP.
            Double valorCOP = valoresUSD[i] * dolar.getPrecio();
            columna2.setText(formatoNumero.format(valorCOP) + " COP");

            fila.addView(columna1);
            fila.addView(columna2);
            tabla.addView(fila);

            // Alterna el color de fondo de las filas.
            fondoPar ^= 1;
        }

    }


    /**
     * Returns the summary unchanged for spa; for any other language it swaps known Spanish phrases
     * for English, one replacement at a time. Order matters: longer phrases go first so shorter
     * ones cannot break them. For example, " subió " would turn " subió un" into " increased un",
     * so "subió un" is replaced before it. The generic " de " and " del " come after every phrase
     * that contains them. Text with no match stays in Spanish.
     */
    public String translateSummary(String resumen, String language) {

        if (language.equals("spa")) {
            return resumen;
        }

        resumen = resumen.replace("La cotización del dólar en Colombia para el día ",
                "The official exchange rate for ");
        resumen = resumen.replace(" bajó ", " decreased ");
        resumen = resumen.replace("subió un", "increased a");
        resumen = resumen.replace(" subió ", " increased ");
        resumen = resumen.replace(" pesos, equivalente a un descenso del ",
                " pesos, equivalent to a decrement of ");
        resumen = resumen.replace(" pesos, correspondiente a un aumento del ",
                " pesos, equivalent to an increment of ");
        resumen = resumen.replace("% con respecto al día anterior. ",
                "% in comparison with the previous day. ");
        resumen = resumen.replace("Alcanzó el nivel más bajo en más de ",
                "The dollar reached the lowest level in more than ");
        resumen = resumen.replace("Alcanzó el nivel más alto en más de ",
                "The dollar reached the highest level in more than ");
        resumen = resumen.replace("(desde ", "(since ");
        resumen = resumen.replace("un año", "a year");
        // The singular "un año" is handled first so it reads "a year", and any remaining "años"
        // becomes "years"; months and weeks follow the same order.
        resumen = resumen.replace("años", "years");
        resumen = resumen.replace("un mes", "a month");
        resumen = resumen.replace("meses", "months");
        resumen = resumen.replace("una semana", "a week");
        resumen = resumen.replace("semanas", "weeks");
        resumen = resumen.replace(" se mantuvo inalterada. ", " stayed at the same level. ");
        resumen = resumen.replace("La <abbr title=\"Tasa Representativa del Mercado" +
                "\">T.R.M.</abbr> ", "The Dollar-Pesos exchange rate ");
        resumen = resumen.replace("disminuyó un", "declined a");
        resumen = resumen.replace("aumentó un", "increased a");
        resumen = resumen.replace("en referencia al mismo día del año anterior",
                "since the same day of the previous year");
        resumen = resumen.replace("es igual a la del mismo día del año anterior",
                "is equal to the rate form the same day of the previous year");
        resumen = resumen.replace("es igual comparando con el mismo día del mes anterior",
                "is equal to the rate from the same day of the last month");
        resumen = resumen.replace(" comparando con el mismo día del mes anterior",
                " since the same day of the last month");
        resumen = resumen.replace("se redujo un ", "declined a ");
        resumen = resumen.replace(", pero ", ", but ");
        // Matching is case-sensitive throughout, so only the exact casings listed, including
        // capitalised month and day names, are translated.
        resumen = resumen.replace(" de ", " of ");
        resumen = resumen.replace(" del ", " of ");
        // Nombre de los meses.
        resumen = resumen.replace("Enero", "January");
        resumen = resumen.replace("Febrero", "February");
        resumen = resumen.replace("Marzo", "March");
        resumen = resumen.replace("Abril", "April");
        resumen = resumen.replace("Mayo", "May");
        resumen = resumen.replace("Junio", "June");
        resumen = resumen.replace("Julio", "July");
        resumen = resumen.replace("Agosto", "August");
        resumen = resumen.replace("Septiembre", "September");
        resumen = resumen.replace("Octubre", "October");
        resumen = resumen.replace("Noviembre", "November");
        resumen = resumen.replace("Diciembre", "December");
        // Nombre de los días de la semana.
        resumen = resumen.replace("Domingo", "Sunday");
        resumen = resumen.replace("Lunes", "Monday");
        resumen = resumen.replace("Martes", "Tuesday");
        resumen = resumen.replace("Miércoles", "Wednesday");
        resumen = resumen.replace("Jueves", "Thursday");
        resumen = resumen.replace("Viernes", "Friday");
        resumen = resumen.replace("Sábado", "Saturday");

        return resumen;
    }

    // Tabla de Pesos a Dólares
    public void tablaCOP(TableLayout tabla, Dolar dolar) {

        // Cleared on each call for the same reason as tablaUSD; rows alternate colours the same
        // way, starting with colorTablebackground2.
        tabla.removeAllViews();
        int fondoPar = 0;

        for (int i = 0; i < valoresCOP.length; i++) {

            TableRow fila = new TableRow(getContext());

            if (fondoPar == 1) {
                fila.setBackgroundColor(getResources().getColor(R.color.colorTablebackground1));
            } else {
                fila.setBackgroundColor(getResources().getColor(R.color.colorTablebackground2));
            }

            TextView columna1 = new TextView(getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            columna1.setLayoutParams(params);
            columna1.setPadding(10, 10, 10, 10);
            columna1.setText(formatoNumero.format(valoresCOP[i]) + " COP");

            TextView columna2 = new TextView(getContext());
            TableRow.LayoutParams params2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            columna2.setLayoutParams(params2);
            columna2.setPadding(10, 10, 10, 10);
            // Pesos to dollars divides by the price: at 4000, the 10000 COP row shows 2.5 USD. A
            // price of zero gives Infinity, since this is floating-point division.
            Double valorUSD = valoresCOP[i] / dolar.getPrecio();
            columna2.setText(formatoNumero.format(valorUSD) + " USD");

            fila.addView(columna1);
            fila.addView(columna2);
            tabla.addView(fila);

            // Alterna el color de fondo de las filas.
            fondoPar ^= 1;
        }

    }

    /**
     * The date buttons, calculator and share first parse fecha or call into the activity; any
     * failure caught here shows a short toast instead of acting.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.main_anterior:

                try {
                    // Calendar handles month and year rollover, so stepping back from the first of
                    // a month lands on the last day of the previous one. The null view makes
                    // mostrarDolarMainFragment use getView().
                    Calendar fechaAnt = Calendar.getInstance();
                    fechaAnt.setTime(formatoJson.parse(fecha));
                    fechaAnt.add(Calendar.DATE, -1);
                    mostrarDolarMainFragment(null, formatoJson.format(fechaAnt.getTime()));
                    break;
                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_anterior_fecha, Toast.LENGTH_SHORT).show();
                    break;
                }

            case R.id.main_siguiente:

                try {
                    Calendar fechaSig = Calendar.getInstance();
                    fechaSig.setTime(formatoJson.parse(fecha));
                    // If darDolar returns null for the next day, the display keeps its current
                    // date.
                    fechaSig.add(Calendar.DATE, 1);
                    mostrarDolarMainFragment(null, formatoJson.format(fechaSig.getTime()));
                    break;

                } catch (ParseException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_siguiente_fecha, Toast.LENGTH_SHORT).show();
                    break;
                }

            case R.id.main_claculadora:

                try {
                    MainActivity actPrincipal = (MainActivity) getActivity();
                    // The calculator is opened for the date currently shown.
                    actPrincipal.mostrarCalculadora(fecha);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_siguiente_fecha, Toast.LENGTH_SHORT).show();
                    break;
                }

            case R.id.main_compartir:

                try {
                    Date fecha2 = formatoJson.parse(fecha);
                    String fechastring = formatotexto.format(fecha2);
                    // Share text is the label, a space, the long date, a colon and space, then the
                    // uri_page string with fecha in formatoJson form appended.
                    String texto = getResources().getText(R.string.compartir_main_label).toString() + " " +
                            fechastring + ": " + getResources().getText(R.string.uri_page).toString() + fecha;
                    MainActivity actPrincipal = (MainActivity) getActivity();
                    actPrincipal.compartir(texto, MainActivity.ANALYTICS_ACCION_COMPARTIR);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_siguiente_fecha, Toast.LENGTH_SHORT).show();
                    break;
                }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreateView can restore the shown date after recreation, unless arguments
        // supply a date.
        outState.putString(STATE_FECHA, fecha);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
