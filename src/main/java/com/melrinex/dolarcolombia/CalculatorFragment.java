/*
 * Converts an amount between Colombian pesos and US dollars at the rate for a chosen date and
 * shows the result as colored text in a card. onViewCreated sets up the toolbar and drawer, sets
 * defaults, lets the fecha argument and then saved state override them, and recomputes if a result
 * was showing; onSaveInstanceState writes the same four values back from the views. The date
 * picker writes the chosen date into the date field, and calculate reads date, amount and
 * direction from the views, asks DollarRepository for that date's rate and, when none is ready,
 * relies on the repository callback to call it again. The host activity must be a MainActivity
 * with a drawer_layout.
 */
package com.melrinex.dolarcolombia;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Spannable;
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.Analytics;
import unnamed.Callback;
import unnamed.DateFormatter;
import unnamed.DollarRepository;
import unnamed.NetworkException;
import unnamed.NotFoundException;
import unnamed.ShareHelper;

/**
 * The fragment is the single click listener for the date, calculate and share buttons, told apart
 * by view id in onClick.
 */
public class CalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Formato en que se despliega la fecha
     */
    private SimpleDateFormat dateFormat;

    /**
     * Formato en que se despliegan los números
     */
    private NumberFormat numberFormat;

    /**
     * Fecha seleccionada para la conversión.
     */
    String dateText;

    /**
     * Monto ingresado para la conversión
     */
    Double amount;

    /**
     * Tipo de moneda
     */
    int currencyType;

    /**
     * Si ya se efectuó la conversión
     */
    Boolean calculated;


    /**
     * Escucha de la fecha
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Actualizar fecha seleccionada
            Calendar c = Calendar.getInstance();
            // The Calendar keeps the current time of day; only year, month and day come from the
            // picker, and month stays zero-based as the picker delivers it.
            c.set(year, month, day);
            TextView calculadoraFecha = (TextView) getView().findViewById(R.id.calculadora_fecha_valor);
            // The field holds text in DateFormatter's format, the same text calculate later parses
            // and passes to the repository.
            dateText = DateFormatter.format(c.getTime());
            calculadoraFecha.setText(dateText);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calculator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configurar toolbar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }

        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.calculadora));
        }

        // Configurar drawer toggle
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Configurar la barra de acción
        if (toolbar != null) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            }
        }

        // Both formats are fixed here for the life of this view, so a locale change shows up only
        // after the view is recreated.
        AppSettings app = new AppSettings(requireActivity());
        dateFormat = app.getDateFormat();
        numberFormat = app.getCurrencyFormat();
        EditText etMonto = (EditText) view.findViewById(R.id.calculadora_monto_valor);
        TextView calculadoraFecha = (TextView) view.findViewById(R.id.calculadora_fecha_valor);
        CardView cardRespuesta = (CardView) view.findViewById(R.id.card_respuesta);
        // The card stays hidden until calculate has a rate to show.
        cardRespuesta.setVisibility(View.GONE);
        RadioGroup tipoMoneda = (RadioGroup) view.findViewById(R.id.seleccionar_moneda);
        Button setFecha = (Button) view.findViewById(R.id.calculadora_set_fecha);
        setFecha.setOnClickListener(this);
        Button btnCalcular = (Button) view.findViewById(R.id.calculadora_calcular);
        btnCalcular.setOnClickListener(this);
        Button btnCompartir = (Button) view.findViewById(R.id.calculadora_compartir);
        btnCompartir.setOnClickListener(this);

        // Precedence runs defaults, then the fecha argument, then saved state, each later source
        // replacing the earlier one.
        dateText = DateFormatter.format(new Date());
        amount = 1000d;
        currencyType = R.id.pesos_dolares;
        calculated = false;
        if (getArguments() != null) {
            dateText = getArguments().getString("fecha");
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("STATE_FECHA") != null) {
                dateText = savedInstanceState.getString("STATE_FECHA");
            }
            // Bundle.getDouble gives 0 for a missing key, so only a positive saved amount replaces
            // the default; an amount saved as 0 because the field was unparseable restores as
            // 1000.
            if (savedInstanceState.getDouble("STATE_MONTO") > 0) {
                amount = savedInstanceState.getDouble("STATE_MONTO");
            }
            // The same rule keeps pesos_dolares when the key is missing or when -1 was saved
            // because no radio button was checked.
            if (savedInstanceState.getInt("STATE_TIPO") > 0) {
                currencyType = savedInstanceState.getInt("STATE_TIPO");
            }
            calculated = savedInstanceState.getBoolean("STATE_CALCULADO");
        }
        calculadoraFecha.setText(dateText);
        etMonto.setText(amount.toString());
        tipoMoneda.check(currencyType);
        // The result is recomputed instead of restored as text, so it uses the current rate and
        // formats after recreation.
        if (calculated) {
            calculate(view);
        }

        new AnalyticsLogger().logEvent("ACCION_CALCULADORA");
        Analytics.ViewCalculator.logView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are read back from the views only while the view exists; without a view none of
        // the four keys is written.
        View view = getView();
        if (view != null) {
            TextView calculadoraFecha = (TextView) view.findViewById(R.id.calculadora_fecha_valor);
            if (calculadoraFecha != null && calculadoraFecha.getText() != null) {
                dateText = calculadoraFecha.getText().toString();
            }
            EditText etAmount = (EditText) view.findViewById(R.id.calculadora_monto_valor);
            try {
                // An empty or non-numeric field, such as 12a, is saved as 0.
                amount = Double.parseDouble(etAmount.getText().toString());
            } catch (NumberFormatException e) {
                amount = 0d;
            }
            RadioGroup tipoMoneda = (RadioGroup) view.findViewById(R.id.seleccionar_moneda);
            currencyType = tipoMoneda.getCheckedRadioButtonId();
            outState.putString("STATE_FECHA", dateText);
            outState.putDouble("STATE_MONTO", amount);
            outState.putInt("STATE_TIPO", currencyType);
            outState.putBoolean("STATE_CALCULADO", calculated);
        }
        super.onSaveInstanceState(outState);
    }

    public void showDatePicker(View view) {
        // The dialog opens on today's date.
        Calendar cal = Calendar.getInstance();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        DatePickerDialog dialog = new DatePickerDialog(activity, dateSetListener,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        // Obtener valor mínimo de fecha
        MainActivity mainActivity = (MainActivity) getActivity();
        // The cast needs a MainActivity; a null minimum leaves the picker with no lower bound.
        Date minDate = mainActivity.getMinDate();
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTime());
        }

        // Establecer máximo 3 días de diferencia
        Calendar maxCalendar = Calendar.getInstance();
        // The upper bound is three days after today, so starting on a Monday the last selectable
        // day is Thursday.
        maxCalendar.add(Calendar.DAY_OF_YEAR, 3);
        Date maxDate = maxCalendar.getTime();
        dialog.getDatePicker().setMaxDate(maxDate.getTime());

        dialog.show();
    }

    /**
     * Both currencies print through the US currency format, with a dollar sign and two decimals.
     */
    public String formatAmount(double monto) {
        return numberFormat.format(monto);
    }

    public void calculate(View v) {
        new AnalyticsLogger().logEvent("ACCION_CALCULADORA_CALCULAR");

        View view = v;
        if (view == null) {
            view = getView();
        }

        // Obtener fecha seleccionada
        String selectedDate = DateFormatter.format(new Date());
        if (view != null) {
            TextView calculadoraFecha = (TextView) view.findViewById(R.id.calculadora_fecha_valor);
            if (calculadoraFecha != null && calculadoraFecha.getText() != null) {
                selectedDate = calculadoraFecha.getText().toString();
            }
        }
        Date date;
        try {
            // A parse failure changes only the date shown in the result heading; the unparsed text
            // still goes to the repository.
            date = DateFormatter.parse(selectedDate);
        } catch (ParseException e) {
            date = new Date();
        }

        // A null result shows nothing now. The success callback then calls calculate(null) again
        // to redo the conversion, if the fragment still has its view.
        Dolar dollar = DollarRepository.getInstance(this.requireActivity()).getDollar(selectedDate, new Callback() {
            @Override
            public void onSuccess(Object item) {
                // The string argument is not used; recalculate rereads the date from the view.
                recalculate((String) item);
            }

            @Override
            public void onError(Throwable error) {
                // Picks a message from the error type, then hides the activity's loading indicator.
                // Nothing is shown once the fragment has left its activity.
                if (getContext() == null) {
                    return;
                }
                if (error instanceof NotFoundException) {
                    Toast.makeText(requireContext(), R.string.error_no_existe, Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkException) {
                    Toast.makeText(requireContext(), R.string.error_conectar_internet, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), R.string.error_api, Toast.LENGTH_SHORT).show();
                }
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.hideLoading();
                }
            }

            public void recalculate(String date) {
                if (getView() != null) {
                    calculate(null);
                }
            }
        });

        // Everything below runs only when the repository returned a rate right away.
        if (dollar != null) {

            // The rate counts pesos per dollar: the first branch divides pesos by it and the
            // second multiplies dollars by it.
            double amountDollar = dollar.getPrecio();

            EditText etMonto = (EditText) view.findViewById(R.id.calculadora_monto_valor);
            Double monto = 0d;

            try {
                // An unparseable amount leaves 0, so the result is 0.
                monto = Double.parseDouble(etMonto.getText().toString());
            } catch (NumberFormatException e) {
            }

            RadioGroup tipoMoneda = (RadioGroup) view.findViewById(R.id.seleccionar_moneda);
            int id = tipoMoneda.getCheckedRadioButtonId();

            double resultado = 0;
            SpannableStringBuilder respuesta = new SpannableStringBuilder("");

            if (id == R.id.pesos_dolares) {
                // For example 1000 pesos at a rate of 4000 gives 0.25, printed as $0.25.
                resultado = monto / amountDollar;
                SpannableStringBuilder fecha = new SpannableStringBuilder(dateFormat.format(date));
                fecha.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, fecha.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                SpannableStringBuilder dolares = new SpannableStringBuilder(formatAmount(resultado) + " " + getResources().getString(R.string.dolares) + " (USD)" + "\n");
                dolares.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, dolares.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                SpannableStringBuilder pesos = new SpannableStringBuilder(formatAmount(monto) + " " + getResources().getString(R.string.pesos) + " (COP)" + "\n");
                pesos.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, pesos.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // The text runs intro line, date, entered amount, converted amount, then the rate
                // line; the peso and dollar lines swap places between the two branches.
                Spanned texto = (Spanned) TextUtils.concat(getResources().getString(R.string.calculadora_respuesta_1) + "\n", fecha,
                        "\n" + getResources().getString(R.string.calculadora_respuesta_2) + "\n", pesos,
                        getResources().getString(R.string.calculadora_respuesta_3) + "\n", dolares,
                        getResources().getString(R.string.calculadora_respuesta_tasa_cambio) + "\n" + "$1 USD = " +
                                formatAmount(amountDollar) + " COP");
                respuesta = new SpannableStringBuilder(texto);
            } else if (id == R.id.dolares_pesos) {
                // For example 10 dollars at a rate of 4000 gives 40000, printed as $40,000.00.
                resultado = monto * amountDollar;
                SpannableStringBuilder fecha = new SpannableStringBuilder(dateFormat.format(date));
                fecha.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, fecha.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                SpannableStringBuilder dolares = new SpannableStringBuilder(formatAmount(monto) + " " + getResources().getString(R.string.dolares) + " (USD)" + "\n");
                // In this branch the entered dollar line uses colorSecondary while the other
                // highlighted parts use colorPrimary.
                dolares.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSecondary)), 0, dolares.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                SpannableStringBuilder pesos = new SpannableStringBuilder(formatAmount(resultado) + " " + getResources().getString(R.string.pesos) + " (COP)" + "\n");
                pesos.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, pesos.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                Spanned texto = (Spanned) TextUtils.concat(getResources().getString(R.string.calculadora_respuesta_1) + "\n", fecha,
                        "\n" + getResources().getString(R.string.calculadora_respuesta_2) + "\n", dolares,
                        getResources().getString(R.string.calculadora_respuesta_3) + "\n", pesos,
                        getResources().getString(R.string.calculadora_respuesta_tasa_cambio) + "\n" + "$1 USD = " +
                                formatAmount(amountDollar) + " COP");
                respuesta = new SpannableStringBuilder(texto);
            } else {
                // This text appears when neither direction is checked, for example when the
                // checked id is -1.
                respuesta = new SpannableStringBuilder("Error");
            }

            CardView respuestaCard = (CardView) view.findViewById(R.id.card_respuesta);
            respuestaCard.setVisibility(View.VISIBLE);
            TextView tvResultado = (TextView) view.findViewById(R.id.calculadora_resultado);
            tvResultado.setText(respuesta, TextView.BufferType.SPANNABLE);
            tvResultado.setTextSize(18);
            // The flag turns true only once a result is on screen; onSaveInstanceState saves it so
            // a recreated view recomputes.
            calculated = true;
        }
    }

    /**
     * Compartir el resultado de la conversión
     */
    private void shareResult() {
        View view = getView();
        if (view != null) {
            TextView calculadoraResultado = (TextView) view.findViewById(R.id.calculadora_resultado);
            if (calculadoraResultado != null) {
                // Every line break form, CRLF, CR or LF, becomes a space so the result goes out as
                // one line, followed by a dash and share_string; with no calculation yet the
                // view's current text is shared.
                String resultado = calculadoraResultado.getText().toString().replaceAll("\\r\\n|\\r|\\n", " ");
                resultado = resultado + " - " + getResources().getText(R.string.share_string);

                ShareHelper shareHelper = new ShareHelper();
                shareHelper.share(requireContext(), resultado, "ACCION_CALCULADORA_COMPARTIR");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The cast needs a MainActivity, which refreshDollars is called on.
        MainActivity activity = (MainActivity) getActivity();
        switch (view.getId()) {
            case R.id.calculadora_set_fecha:
                showDatePicker(view);
                break;

            case R.id.calculadora_calcular:
                calculate(null);
                // refreshDollars runs after each calculate click, whether or not a rate was found.
                activity.refreshDollars();
                break;

            case R.id.calculadora_compartir:
                shareResult();
                break;
        }
    }
}
