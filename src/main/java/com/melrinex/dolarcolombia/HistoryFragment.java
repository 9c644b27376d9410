/*
 * Lets the user pick a date and asks the hosting MainActivity to show the history for it. The date
 * text view is where the selected value lives: the picker writes the formatted date into it,
 * requestHistory reads it back, and onSaveInstanceState copies it into selectedDate before saving.
 * onViewCreated sets up the toolbar and drawer toggle, wires both buttons to onClick, and then
 * restores the saved date and calculated flag. When the flag is set, it requests the history again
 * straight away.
 */
package com.melrinex.dolarcolombia;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

import unnamed.Analytics;
import unnamed.DateFormatter;

public class HistoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Formatted date text. It defaults to today in onViewCreated, can be replaced from the saved
     * bundle, and is refreshed from the text view just before state is saved.
     */
    String selectedDate;
    /**
     * This is a boxed Boolean that onViewCreated sets to false. State is saved only when a view
     * exists, and by then the field is set, so unboxing it for putBoolean does not meet null.
     */
    Boolean calculated;

    /**
     * Reads the text view rather than selectedDate, so the latest picker choice is sent. It needs
     * a live view and a MainActivity host, because the cast fails for any other activity.
     */
    private void requestHistory() {
        TextView fechaTextView = (TextView) getView().findViewById(R.id.historico_fecha_valor);
        String fecha = fechaTextView.getText().toString();
        ((MainActivity)getActivity()).showHistory(fecha);
    }

    /**
     * Calendar and the picker both use zero-based months, so the month passes through unchanged
     * (index 0 is January in both). Only year, month and day are set, so the time of day stays at
     * the current time before formatting.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(year, month, dayOfMonth);
            ((TextView) getView().findViewById(R.id.historico_fecha_valor)).setText(DateFormatter.format(c.getTime()));
        }
    };

    /**
     * The dialog opens on today's date. Its range is bounded below by the activity's minimum
     * history date and above by a fixed offset from now.
     */
    public void showDatePicker(View view) {

        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        DatePickerDialog dialog = new DatePickerDialog(appCompatActivity, dateSetListener, year, month, day);
        Date minDate = ((MainActivity) getActivity()).getMinHistoryDate();
        // A null minimum date leaves the picker without a lower bound.
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTime());
        }

        // Allow picking up to three days ahead
        Calendar c2 = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls into later months and years. For example, the 30th of a
        // 31-day month plus 3 gives the 2nd of the next month.
        c2.add(Calendar.DAY_OF_YEAR, 3);
        Date date = c2.getTime();

        dialog.getDatePicker().setMaxDate(date.getTime());
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view = getView();

        // When the view is already gone, nothing is written to the bundle, so a later restore
        // falls back to today and not calculated.
        if (view != null) {
            TextView fecha = (TextView) view.findViewById(R.id.historico_fecha_valor);
            if (fecha != null && fecha.getText() != null)
                this.selectedDate = fecha.getText().toString();

            // These keys must match the ones read back in onViewCreated.
            outState.putString("STATE_FECHA", this.selectedDate);
            outState.putBoolean("STATE_CALCULADO", this.calculated);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            appCompatActivity.setSupportActionBar(toolbar);
        }

        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.historico));
        }

        // The drawer belongs to the activity's layout, not the fragment's, so it is looked up
        // through the activity.
        DrawerLayout drawer = (DrawerLayout) appCompatActivity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(appCompatActivity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toggle icon match the drawer's current open or closed state.
        toggle.syncState();

        Button btnSetFecha = (Button)view.findViewById(R.id.historico_set_fecha);
        btnSetFecha.setOnClickListener(this);
        Button btnVer = (Button)view.findViewById(R.id.historico_ver);
        btnVer.setOnClickListener(this);

        if (toolbar != null) {
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
            }
        }

        TextView textFecha = (TextView)view.findViewById(R.id.historico_fecha_valor);

        // Defaults are applied first, so a missing bundle or a missing key still leaves valid
        // values.
        this.selectedDate = DateFormatter.format(new Date());
        this.calculated = false;

        if (savedInstanceState != null) {
            // A missing date key keeps today's date. getBoolean returns false when its key is
            // absent.
            if (savedInstanceState.getString("STATE_FECHA") != null)
                this.selectedDate = savedInstanceState.getString("STATE_FECHA");

            this.calculated = savedInstanceState.getBoolean("STATE_CALCULADO");
        }

        textFecha.setText(this.selectedDate);
        // A restored true flag re-runs the request, so the result appears again without a tap.
        if (this.calculated)
            this.requestHistory();

        Analytics.ViewHistorical.track();
        new AnalyticsLogger().logAction("ACCION_HISTORICO");
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id. Clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.historico_set_fecha:
                showDatePicker(view);
                break;
            case R.id.historico_ver:
                requestHistory();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_history, container, false);
    }


}
