/*
 * Settings screen that binds three switches to AppSettings values, offers a confirmed wipe of
 * saved rates and history, and lets the user choose the app language from a spinner. One
 * AppSettings instance, captured by every listener, reads the stored values when the screen opens
 * and receives each change. The chosen language index is both stored and applied immediately
 * through LanguageUpdater. The spinner ignores its first selection event, so opening the screen
 * does not re-apply the stored language.
 */
package com.melrinex.dolarcolombia;

import android.content.DialogInterface;
import android.os.Bundle;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import unnamed.DollarRepository;
import unnamed.LanguageUpdater;

public class SettingsFragment extends Fragment {
    /**
     * This flag starts false on every view creation. The first onItemSelected call flips it to
     * true, and only later calls act on the selection.
     */
    boolean spinnerReady;

    /**
     * The same handler serves both dialog buttons. Only the positive button wipes data, while the
     * negative button and any other value do nothing beyond the dialog closing.
     */
    private void onClearConfirmed(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                clearSavedData();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    private void onDeleteClick(View view) {
        showClearConfirmDialog();
    }

    private void showClearConfirmDialog() {
        // One listener is given to both buttons, and onClearConfirmed tells them apart by the
        // which argument.
        DialogInterface.OnClickListener listener = (dialog, which) -> onClearConfirmed(dialog,which);

        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.prefencias_limpiar_guardado_confirm)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .show();
    }

    /**
     * The action is logged first, and then rates and history are cleared through the shared
     * repository instance for this activity.
     */
    private void clearSavedData() {
        new AnalyticsLogger().logAction("ACCION_CONFIGURACION_BORRAR");
        DollarRepository repo = DollarRepository.getInstance(requireActivity());
        repo.clearRates();
        repo.clearHistory();
    }

    /**
     * Array positions are the stored language values: 0 is the device language, 1 is Spanish, 2 is
     * English. Reordering these entries changes what saved indexes mean. Only the first label is
     * localized.
     */
    public String[] getLanguageOptions() {
        return new String[] {getString(R.string.idioma_dispositivo), "Espa\u00f1ol", "English"};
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
            toolbar.setTitle(getResources().getString(R.string.settings));
        }

        DrawerLayout drawer = (DrawerLayout) appCompatActivity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(appCompatActivity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Declared final so the anonymous switch and spinner listeners can capture it.
        final AppSettings settings = new AppSettings(requireActivity());

        Switch data = (Switch) view.findViewById(R.id.configuracion_internet);
        data.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setUsingData(isChecked);
            }
        });
        // Each listener is attached before setChecked. If the stored value differs from the
        // layout's initial state, the listener fires and writes the same value back, which is
        // harmless.
        data.setChecked(settings.isUsingData());

        Switch actualizar = (Switch) view.findViewById(R.id.configuracion_actualizar);
        actualizar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAutoUpdate(isChecked);
            }
        });
        actualizar.setChecked(settings.isAutoUpdate());

        Switch animacion = (Switch) view.findViewById(R.id.configuracion_animacion_grafica);
        animacion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setChartAnimated(isChecked);
            }
        });
        animacion.setChecked(settings.isChartAnimated());

        Button btnEliminarDatos = (Button) view.findViewById(R.id.btn_delete_saved_data);
        btnEliminarDatos.setOnClickListener(v -> onDeleteClick(v));

        Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),android.R.layout.simple_spinner_item, getLanguageOptions());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // This happens before the listener is attached, but the spinner still reports the initial
        // position to the listener later, which the skip flag absorbs.
        spinner.setSelection(settings.getLanguage());
        // The first selection event only reflects the initial selection and is skipped
        spinnerReady = false;
        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, with a stored language of 1, the first callback carries position 1
                // and only sets the flag. If the user then picks position 2, 2 is saved and
                // applied.
                if (spinnerReady) {
                    settings.setLanguage(position);
                    new LanguageUpdater().applyLanguage(requireActivity(), position, true);
                } else {
                    spinnerReady = true;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        spinner.setOnItemSelectedListener(onItemSelectedListener);

        TextView versionValor = (TextView) view.findViewById(R.id.configuracion_version_valor);
        // The version label is a fixed literal and is not read from package information.
        versionValor.setText("2.40");

        if (toolbar != null) {
            // setSupportActionBar ran above whenever the toolbar is non-null, so
            // getSupportActionBar is expected to be non-null here.
            appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            appCompatActivity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        new AnalyticsLogger().logAction("ACCION_CONFIGURACION");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_settings, viewGroup, false);
    }

}
