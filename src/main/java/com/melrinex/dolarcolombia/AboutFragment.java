/*
 * Shows the about screen and wires its three buttons: one shares a text through ShareHelper, and
 * the other two open a website link and a store link, each read from string resources and sent as
 * a view intent. onViewCreated installs the layout's toolbar as the activity's action bar and
 * hooks it to the activity's drawer, so the host must be an AppCompatActivity whose layout
 * contains drawer_layout. The buttons work only after onViewCreated has set their listeners.
 */
package com.melrinex.dolarcolombia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import unnamed.ShareHelper;

/**
 * A simple {@link Fragment} subclass.
 */
public class AboutFragment extends Fragment {


    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configurar toolbar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The toolbar comes from this fragment's layout, but the drawer is looked up in the
        // activity's view because the hosting activity owns it.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }

        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.app_name));
        }

        // Configurar drawer toggle
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toggle's icon match the drawer's current open or closed state, for
        // example when the view is recreated with the drawer open.
        toggle.syncState();

        // Configurar la barra de acción
        if (toolbar != null) {
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        // Each listener ignores the clicked view and forwards to the matching action method.
        view.findViewById(R.id.btn_share).setOnClickListener(v -> onShareClicked(v));
        view.findViewById(R.id.btn_visit_website).setOnClickListener(v -> onWebsiteClicked(v));
        view.findViewById(R.id.boton_calificar).setOnClickListener(v -> onRateClicked(v));

        // This key is recorded every time the view is created, not only when share is pressed.
        new AnalyticsLogger().logEvent("ACCION_COMPARTIR");
    }

    private void onShareClicked(View view) {
        shareApp();
    }

    private void onWebsiteClicked(View view) {
        openWebsite();
    }

    private void onRateClicked(View view) {
        openPlayStore();
    }

    private void shareApp() {
        ShareHelper shareHelper = new ShareHelper();
        shareHelper.share(requireContext(), getString(R.string.share_string), "ACCION_COMPARTIR_COMPARTIR");
    }

    public void openPlayStore() {
        new AnalyticsLogger().logEvent("ANALYTICS_ACCION_CALIFICAR");
        // The target text lives in a string resource, and the view intent lets the system pick the
        // app that opens it.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getText(R.string.google_play).toString())));

    }

    public void openWebsite() {
        new AnalyticsLogger().logEvent("ACCION_COMPARTIR_WEB");
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getText(R.string.uri_page).toString())));
    }

}
