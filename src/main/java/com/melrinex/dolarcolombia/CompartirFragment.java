/*
 * About and sharing screen. After setting up its own toolbar and the activity's drawer toggle, it
 * routes clicks on six text views through onClick by view id. Each action first records its own
 * analytics event through MainActivity. It then either hands the share text to the activity or
 * opens a link taken from string resources with an ACTION_VIEW intent, which lets the system pick
 * the app.
 */
package com.melrinex.dolarcolombia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CompartirFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_compartir, container, false);

        TextView botonCompartir;
        TextView botonFacebook;
        TextView botonTwitter;
        TextView botonVisitarWeb;
        TextView botonFeedback;
        TextView botonCalificar;

        AppCompatActivity act = (AppCompatActivity)getActivity();
        MainActivity ma = (MainActivity)getActivity();
        ma.setCargarMenuActualizarToolbar(false);

        // Same toolbar and drawer setup as the other screens: the toolbar in this layout becomes
        // the action bar, and the toggle ties the activity's drawer to it.
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        if(toolbar!=null) {
            act.setSupportActionBar(toolbar);
        }
        if(toolbar!=null) {
            toolbar.setTitle(getResources().getString(R.string.about));
        }
        DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                act,drawer,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        if(toolbar!=null) {
            // These calls rely on setSupportActionBar above having given the activity an action
            // bar.
            act.getSupportActionBar().setDisplayShowHomeEnabled(true);
            act.getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        // The buttons are plain text views; they respond to taps because this fragment is
        // registered as their listener.
        botonCompartir = (TextView)view.findViewById(R.id.boton_compartir);
        botonCompartir.setOnClickListener(this);
        botonFacebook = (TextView)view.findViewById(R.id.boton_facebook);
        botonFacebook.setOnClickListener(this);
        botonTwitter = (TextView)view.findViewById(R.id.boton_twitter);
        botonTwitter.setOnClickListener(this);
        botonVisitarWeb = (TextView)view.findViewById(R.id.boton_web);
        botonVisitarWeb.setOnClickListener(this);
        botonFeedback = (TextView)view.findViewById(R.id.boton_feedback);
        botonFeedback.setOnClickListener(this);
        botonCalificar = (TextView)view.findViewById(R.id.boton_calificar);
        botonCalificar.setOnClickListener(this);

        // Records that the screen was opened each time its view is created, including after
        // recreation.
        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_COMPARTIR);

        return view;
    }

    /**
     * Shares only the app's share string, passing it to MainActivity.compartir with this screen's
     * share analytics action.
     */
    private void compartir(){

        String mensaje = getResources().getText(R.string.share_string).toString();

        MainActivity ma = (MainActivity)getActivity();
        ma.compartir(mensaje, MainActivity.ANALYTICS_ACCION_COMPARTIR_COMPARTIR);

    }

    /**
     * Logs the action, then opens the page link from resources. twitter, visitarWeb, feedback and
     * calificar repeat this log-then-open pattern, each with its own analytics action and string
     * resource.
     */
    public void facebook()
    {
         MainActivity ma = (MainActivity)getActivity();
         ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_COMPARTIR_FACEBOOK);

         // Uri.parse does not validate its input, so the string resource must hold a full URI for
         // some viewer app to match the intent.
         Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getText(R.string.facebook_page).toString()));
         startActivity(facebookIntent);
    }

    public void twitter()
    {
      MainActivity ma = (MainActivity)getActivity();
      ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_COMPARTIR_TWITTER);

      Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getText(R.string.twitter_page).toString()));
      startActivity(twitterIntent);
    }

    public void visitarWeb()
    {
        MainActivity ma = (MainActivity)getActivity();
        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_COMPARTIR_WEB);

        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getText(R.string.uri_page).toString()));
        startActivity(webIntent);
    }

    //Abre un formulario web, para dar un feedback de la aplicación
    public void feedback(){

        MainActivity ma = (MainActivity)getActivity();
        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_COMPARTIR_FEEDBACK);

        Intent feedbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getText(R.string.feedback_url).toString()));
        startActivity(feedbackIntent);
    }

    //Abre el play store para calificar la aplicación
    public void calificar(){

        MainActivity ma = (MainActivity)getActivity();
        ma.registrarAccionAnalytics(MainActivity.ANALYTICS_ACCION_CALIFICAR);

        Intent calificarIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getText(R.string.google_play).toString()));
        startActivity(calificarIntent);

    }

    @Override
    public void onClick(View view) {


        // Each listed id maps to exactly one action, and any other id falls to the empty default.
        switch (view.getId()){

            case R.id.boton_compartir:
                compartir();
                break;
            case R.id.boton_facebook:
                facebook();
                break;
            case R.id.boton_twitter:
                twitter();
                break;
            case R.id.boton_web:
                visitarWeb();
                break;
            case R.id.boton_calificar:
                calificar();
                break;
            case R.id.boton_feedback:
                feedback();
                break;
            default:
                break;
        }
    }
}
