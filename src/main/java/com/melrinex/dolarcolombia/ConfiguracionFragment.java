/*
 * Settings screen that binds three switches and a language spinner to preferences held both in the
 * activity's private SharedPreferences and in MainActivity's fields, and offers a button that
 * clears stored data after confirmation. Each control's listener writes the new value with commit,
 * then calls the matching MainActivity setter, so the running activity sees the change at once.
 * Listeners are attached before the initial values are set, which is why the spinner needs the
 * yaInicializado flag to ignore its first selection event.
 */
package com.melrinex.dolarcolombia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class ConfiguracionFragment extends Fragment implements View.OnClickListener{

    /**
     * Stays false until the spinner has delivered its first selection event, and is reset each
     * time onCreateView runs.
     */
    boolean yaInicializado;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.content_configuracion, container, false);
        AppCompatActivity act = (AppCompatActivity)getActivity();
        MainActivity ma = (MainActivity)getActivity();
        ma.setCargarMenuActualizarToolbar(false);

        // Same toolbar and drawer toggle setup as the other screens.
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        if(toolbar!=null) {
            act.setSupportActionBar(toolbar);
        }
        if(toolbar!=null) {
            toolbar.setTitle(getResources().getString(R.string.settings));
        }
        DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                act,drawer,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final Switch usarDatosMovilesSwitch = (Switch)view.findViewById(R.id.configuracion_internet);
        // The listener is attached before setChecked below. Restoring a true value therefore fires
        // it and writes the same value back; restoring false leaves the switch unchanged and does
        // not fire it.
        usarDatosMovilesSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // getPreferences returns a file private to this activity, and commit
                        // writes it synchronously before the activity's in-memory copy is updated.
                        SharedPreferences sharedpref = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpref.edit();
                        editor.putBoolean(getString(R.string.prefencias_usar_datos), isChecked);
                        editor.commit();
                        MainActivity mainActivity = (MainActivity)getActivity();
                        mainActivity.setPreferencia_usarDatos(isChecked);
                    }
                }
        );

        usarDatosMovilesSwitch.setChecked(ma.getPreferencia_usarDatos());

        Switch actualizarAutosSwitch = (Switch)view.findViewById(R.id.configuracion_actualizar);
        // Same write-then-notify pattern as the switch above, for the actualizar preference.
        actualizarAutosSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        SharedPreferences sharedpref = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpref.edit();
                        editor.putBoolean(getString(R.string.prefencias_actualizar), isChecked);
                        editor.commit();
                        MainActivity mainActivity = (MainActivity)getActivity();
                        mainActivity.setPreferencia_actualizar(isChecked);
                    }
                }
        );

        actualizarAutosSwitch.setChecked(ma.getPreferencia_actualizar());

        Switch animacionGraficaSwitch = (Switch)view.findViewById(R.id.configuracion_animacion_grafica);
        // Same pattern again, for the animar preference.
        animacionGraficaSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(getString(R.string.preferencias_animacion_grafica), isChecked);
                        editor.commit();
                        MainActivity mainActivity = (MainActivity)getActivity();
                        mainActivity.setPreferencia_animar(isChecked);
                    }
                }
        );

        animacionGraficaSwitch.setChecked(ma.getPreferencia_animar());

        Button borrarGuardado = (Button)view.findViewById(R.id.boton_limpiar_guardado);
        borrarGuardado.setOnClickListener(this);

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);

        // Language names come from MainActivity, and the saved preference is a position in this
        // list, so the list order must stay stable for setSelection to restore the right item.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, ma.getIdiomas());

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        spinner.setSelection(ma.getPreferencia_idioma());
        yaInicializado = false;
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // La primera seleccion la dispara el propio setSelection, no el usuario
                        if(yaInicializado){
                            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Stored as an int index, the same form that getPreferencia_idioma
                            // hands to setSelection.
                            editor.putInt(getString(R.string.preferencias_idioma), position);
                            editor.commit();
                            MainActivity mainActivity = (MainActivity)getActivity();
                            mainActivity.setPreferencia_idioma(position);
                        }else{
                            yaInicializado=true;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        // Shows a version text built from two string literals.
        TextView versionApp = (TextView)view.findViewById(R.id.configuracion_version_valor);
        String version1 = "2.11";
        String version2 = "";
        versionApp.setText(version1+version2);

        if(toolbar!=null) {
            // This works only because the action bar was set from this screen's toolbar above.
            act.getSupportActionBar().setDisplayShowHomeEnabled(true);
            act.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_CONFIGURACION);

        return view;
    }

    /**
     * Asks for confirmation before clearing; one listener serves both dialog buttons and tells
     * them apart by which.
     */
    public void borrarInformacion(){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    // Only a yes logs the clear action and calls borrarDolares and borrarGrafica
                    // on MainActivity. A no, or dismissing the dialog, changes nothing.
                    case DialogInterface.BUTTON_POSITIVE:
                        MainActivity ma = (MainActivity)getActivity();
                        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_CONFIGURACION_BORRAR);
                        ma.borrarDolares();
                        ma.borrarGrafica();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.prefencias_limpiar_guardado_confirm)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();

    }

    @Override
    public void onClick(View view) {

        // Only the clear button is registered with this listener.
        switch (view.getId()){
            case R.id.boton_limpiar_guardado:
                borrarInformacion();
                break;
            default:
                break;
        }
    }


}
