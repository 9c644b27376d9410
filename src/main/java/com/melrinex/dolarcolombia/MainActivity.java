/*
 * Main screen of the app: it keeps a cached list of daily dollar rates and the chart data in
 * memory, stores both as Gson JSON in the activity's private SharedPreferences, and swaps the
 * fragments shown in the content container from the navigation drawer. Remote data comes through
 * Volley requests whose query carries a daily SHA-1 token. Each successful response is merged into
 * the cache and saved, and then the visible fragment is asked to redraw; failures show a toast and
 * fall back to the last cached record. onCreate must read preferences and apply the language
 * before super.onCreate and setContentView. Fragments call back into the public getters, formats
 * and fetch methods.
 */
package com.melrinex.dolarcolombia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.syronix.finteza.Finteza;

import org.json.JSONArray;

/**
 * Acts as the drawer's item listener; the single fragment field tracks what currently sits in
 * contenido_principal.
 */
public class MainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener {


    /**
     * When false, onCreateOptionsMenu skips inflating the menu that holds the refresh action;
     * fragments change it through setCargarMenuActualizarToolbar.
     */
    boolean cargarMenuActualizarToolbar;
    /**
     * Language labels indexed like preferencia_idioma: 0 follows the device, 1 is Spanish, 2 is
     * English, matching the branches in actualizarIdioma.
     */
    public String[] idiomas;

    /**
     * Fragment placed in contenido_principal; saved and restored through the FragmentManager in
     * onSaveInstanceState and onCreate.
     */
    Fragment fragment;
    /**
     * Drawer item id of that fragment, kept in the state bundle under STATE_FRAGMENTO.
     */
    int fragmento;

    /**
     * Id passed to NotificationManager.notify; a notification posted with an id that is already
     * showing replaces it.
     */
    int ultimaNotificacion;

    /**
     * Follow-up actions stored in accion_a_seguir; they choose which fragment is refreshed when an
     * asynchronous response arrives.
     */
    public static final String ACCION_CALCULADORA = "ACCION_CALCULADORA";
    public static final String ACCION_MAIN = "ACCION_MAIN";
    public static final String ACCION_GRAFICA = "ACCION_GRAFICA";

    public static final String STATE_FRAGMENTO = "STATE_FRAGMENTO";

    /**
     * The system property dolarcolombia.api_url overrides the default endpoint; every request
     * appends its query after a question mark.
     */
    private static String api_url = System.getProperty("dolarcolombia.api_url", "https://www.rates-service.example/api.php");
    /**
     * Joined with today's date and hashed by getSha1Hex to form the pass parameter of each
     * request.
     */
    private static String api_pass = "API_PASS_PLACEHOLDER";

    /**
     * Cached daily records, kept sorted by ordenarDolares and persisted as JSON by guardarDolares.
     */
    ArrayList<Dolar> dolares = null;
    /**
     * Cached chart data; null until it is loaded from preferences or downloaded by darGraficaAPI.
     */
    Grafica grafica = null;

    ConnectivityManager connectivityManager;
    /**
     * Last connectivity result computed by isInternetAvailable.
     */
    boolean connected = false;

    /**
     * 3,600,000 ms. actualizarDolarAutomaticamente refreshes only when more time than this has
     * passed since ultimaActualizacionDolar, unless it is forced.
     */
    public static final long MIN_TIEMPO_AUTO_ACTUALIZAR = 1000*60*60; //60 Minutos

    /**
     * Epoch milliseconds of the last automatic refresh attempt, persisted by
     * guardarUltimaActualizacion.
     */
    Long ultimaActualizacionDolar;

    /**
     * Earliest date, parsed in onCreate and exposed to fragments via getMinFecha; null if the
     * parse fails.
     */
    Date minFecha;

    /**
     * ISO 639-2 language code of the device configuration. It is read from Resources.getSystem, so
     * it ignores any Locale default set by actualizarIdioma.
     */
    String systemLocale;

    int preferencia_idioma;
    boolean preferencia_usarDatos = false;
    boolean preferencia_actualizar = false;
    boolean preferencia_animar = false;

    /**
     * Passes true, so the 60-minute gate in actualizarDolarAutomaticamente is bypassed.
     */
    private final Runnable mActualizarDolar = new Runnable() {
        @Override
        public void run() {
            actualizarDolarAutomaticamente(true);
        }
    };
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();

    private Tracker mTracker;


    /**
     * Loads preferences and cached data, applies the chosen language, then builds the UI. The
     * locale and theme are set before super.onCreate and setContentView so that the layout
     * inflates with the right resources and style.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        idiomas = new String[3];
        idiomas[0] = getString(R.string.idioma_dispositivo);
        idiomas[1] = "Español";
        idiomas[2] = "English";

        systemLocale = Resources.getSystem().getConfiguration().locale.getISO3Language();

        formatoFechaCorto =  new SimpleDateFormat("yyyy-MM-dd");

        // Reads Locale's default as it stands now, before actualizarIdioma runs below. After a
        // restart caused by a language change, the default already holds the new locale because
        // Locale.setDefault is process-wide.
        if(Locale.getDefault().getISO3Language().equals("spa"))
            formatoFechaLargo =  new SimpleDateFormat("EEEE d 'de' MMMM 'del' yyyy", new Locale("es","CO"));
        else
            formatoFechaLargo =  new SimpleDateFormat("EEEE, MMMM d yyyy");

        // Currency format with US symbols and separators, so a value of 3149.47 renders as
        // $3,149.47.
        formatoNumero = NumberFormat.getCurrencyInstance(Locale.US);

        if(Locale.getDefault().getISO3Language().equals("spa"))
            formatoFechaGrafica = new SimpleDateFormat("MMMd", new Locale("es","CO"));
        else
            formatoFechaGrafica = new SimpleDateFormat("MMMd", new Locale("en","US"));


        // Activity-private preferences file; every save method in this class writes to this same
        // file.
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);

        preferencia_usarDatos = sharedPref.getBoolean(getString(R.string.prefencias_usar_datos), true);
        preferencia_actualizar = sharedPref.getBoolean(getString(R.string.prefencias_actualizar), true);
        preferencia_animar = sharedPref.getBoolean(getString(R.string.preferencias_animacion_grafica), true);
        // Defaults to now when the key is absent, so on a first launch the automatic refresh waits
        // a full hour unless forced.
        ultimaActualizacionDolar = sharedPref.getLong(getString(R.string.persistencia_actualizacion),new Date().getTime());
        preferencia_idioma = sharedPref.getInt(getString(R.string.preferencias_idioma), 0);

        // false: the locale changes but the activity is not restarted, since it is still being
        // created.
        actualizarIdioma(false);


        cargarMenuActualizarToolbar = true;
        Gson gson = new Gson();

        // A missing key yields the string null, which Gson parses to a null list and sends control
        // into the seed branch below.
        dolares = gson.fromJson( sharedPref.getString( getString(R.string.persistencia_dolares), "null") , new TypeToken<List<Dolar>>(){}.getType() );

        if(dolares == null)
        {
            // One built-in record keeps the list non-empty until the 15-day download merges real
            // data into it.
            dolares = new ArrayList<>();

            dolares.add(new Dolar(8845,"2016-01-01", 3149.47, 3070, 3120,"2015-12-30 17:30:02","BOT 2015-12-30T17:30:02-05:00", 1,"La cotización del dólar en Colombia para el día Viernes 1 de Enero del 2016 se mantuvo inalterada. La T.R.M. aumentó un 31.64% (757.01 pesos) en referencia al mismo día del año anterior y subió un 0.23% (7.36 pesos) comparando con el mismo día del mes anterior.",""));

            actualizarDolarAPI15dias();
        }

        // Same fallback as the list: with nothing saved, grafica stays null and getGrafica
        // downloads it on first use.
        grafica = gson.fromJson( sharedPref.getString( getString(R.string.persistencia_grafica), "null") , new TypeToken<Grafica>(){}.getType() );

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try
        {
            minFecha = simpleDateFormat.parse("1991-11-27");
        }
        catch (ParseException e)
        {
            minFecha = null;
        }

        this.setTheme(R.style.AppTheme_NoActionBar);

        // Fragment state held in savedInstanceState is restored here, before getFragment below
        // reads it back.
        super.onCreate( savedInstanceState );

        Finteza.initialize(getApplication(), "www.mql5.com", "DolarColombia Android", Finteza.Compat.NO_COMPAT);

        setContentView(R.layout.activity_main);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Fills the static field that isInternetAvailable depends on; no connectivity check may
        // run before this line.
        context = getApplicationContext();

        // getDefaultTracker creates the tracker lazily; one screen view is sent per onCreate, so a
        // language restart sends another.
        mTracker = getDefaultTracker();

        mTracker.setScreenName("DOLAR-COLOMBIA");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //estado activity
        if (savedInstanceState != null)
        {
            //FRAGMENTS
            fragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
            // Restores the drawer item id that onSaveInstanceState wrote.
            fragmento = savedInstanceState.getInt(STATE_FRAGMENTO);
        }

        // On a fresh start, or when nothing could be restored, the today view is the default.
        if (fragment == null)
        {
            fragment = new MainFragment();
            fragmento = R.id.nav_hoy;
        }

        // Runs even when a fragment was restored, putting that same instance back into the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.contenido_principal, fragment).commit();

    }



    /**
     * Reports whether a request may be made under the mobile-data preference. Only an exception
     * sets resultado false and shows the toast here; the early false return below shows none.
     */
    public boolean isInternetAvailable()
    {
        boolean resultado = true;
        try
        {
            // Uses the static context assigned in onCreate.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();

            // Returns false when there is no active network. It also returns false when the
            // network is not Wi-Fi, Ethernet, WiMAX or VPN and is either not mobile or
            // preferencia_usarDatos is off. Example: a connected mobile network with
            // preferencia_usarDatos false returns false; the same network with it true returns
            // true.
            if (!connected || (!(networkInfo.getType() == (ConnectivityManager.TYPE_WIFI)) && !(networkInfo.getType() == (ConnectivityManager.TYPE_ETHERNET)) && !(networkInfo.getType() == (ConnectivityManager.TYPE_WIMAX)) && !(networkInfo.getType() == (ConnectivityManager.TYPE_VPN))) && (!connected || !(networkInfo.getType() == (ConnectivityManager.TYPE_MOBILE)) || !preferencia_usarDatos))
                return false;

        }
        catch (Exception e)
        {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            resultado = false;
        }

        if(!resultado)
            Toast.makeText(this, R.string.error_conectar_internet, Toast.LENGTH_SHORT).show();

        return resultado;
    }

    /**
     * Manual refresh: checks connectivity, then queues the recent-days request. The toast is shown
     * here because the direct false return in isInternetAvailable shows none.
     */
    public void actualizarDolar()
    {
        if(isInternetAvailable())
        {
            actualizarDolarAPI();

        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.error_conectar_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example: with the last attempt 30 minutes ago, the difference is 1,800,000 ms, which is not
     * above 3,600,000, so nothing happens unless actualizar is true.
     */
    public void actualizarDolarAutomaticamente(boolean actualizar)
    {


        if (new Date().getTime() - ultimaActualizacionDolar > MIN_TIEMPO_AUTO_ACTUALIZAR || actualizar)
        {
            actualizarDolar();
            // The timestamp advances even when actualizarDolar found no connection, so the next
            // automatic attempt waits another hour.
            ultimaActualizacionDolar = new Date().getTime();
            guardarUltimaActualizacion();
        }

    }

    /**
     * Queues an asynchronous request for the recent-days series. On success it merges the records
     * into the cache, saves them and refreshes a visible main fragment with an empty date.
     */
    public void actualizarDolarAPI()
    {
        // The token input is api_pass followed by the device's current date in yyyy-MM-dd form, so
        // the hash changes each local day.
        CharSequence sequence = DateFormat.format("yyyy-MM-dd", new Date().getTime());
        Map<String, String> parametros = new HashMap<>();

        parametros.put("pass", getSha1Hex(api_pass+sequence));
        parametros.put("funcion", "15dias");
        parametros.put("format", "gzip");

        String url = api_url + "?" + MapQuery.urlEncodeUTF8(parametros);

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response)
            {

                try
                {
                    Gson gson = new GsonBuilder().create();
                    ArrayList<Dolar> dolaresList = new ArrayList<>();

                    // Each array element is turned back into a string and parsed into a Dolar; a
                    // malformed element throws and lands in the catch below.
                    for(int i = 0; i < response.length(); i++)
                        dolaresList.add( gson.fromJson(response.getJSONObject(i).toString(), Dolar.class) );

                    // The order matters: merge, persist, then redraw, so the fragment reads the
                    // updated, sorted list.
                    agregarDolares(dolaresList);
                    guardarDolares();
                    Toast.makeText(getApplicationContext(), R.string.dolar_actualizado, Toast.LENGTH_SHORT).show();
                    actualizarFragmentoMain(null, "");

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_api, Toast.LENGTH_SHORT).show();
                    fechaNoEncontrada();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(getApplicationContext(),  R.string.error_api, Toast.LENGTH_SHORT).show();
                // Network and HTTP errors fall back to showing the last cached record.
                fechaNoEncontrada();
            }
        });

        // MySingleton supplies the shared request queue; the listeners above run later, when the
        // response arrives.
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);

    }

    /**
     * Same request and handling as actualizarDolarAPI, but without a connectivity check; onCreate
     * calls it when no cached list exists.
     */
    public void actualizarDolarAPI15dias()
    {
        CharSequence sequence = DateFormat.format("yyyy-MM-dd", new Date().getTime());
        Map<String, String> parametros = new HashMap<>();

        parametros.put("pass", getSha1Hex(api_pass+sequence));
        parametros.put("funcion", "15dias");
        parametros.put("format", "gzip");

        String url = api_url + "?" + MapQuery.urlEncodeUTF8(parametros);

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                try
                {
                    Gson gson = new GsonBuilder().create();
                    ArrayList<Dolar> dolaresList = new ArrayList<>();

                    for(int i = 0; i < response.length(); i++)
                        dolaresList.add( gson.fromJson(response.getJSONObject(i).toString(), Dolar.class) );

                    agregarDolares(dolaresList);
                    guardarDolares();
                    Toast.makeText(getApplicationContext(), R.string.dolar_actualizado, Toast.LENGTH_SHORT).show();
                    actualizarFragmentoMain(null, "");

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_api, Toast.LENGTH_SHORT).show();
                    fechaNoEncontrada();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(getApplicationContext(),  R.string.error_api, Toast.LENGTH_SHORT).show();
                fechaNoEncontrada();
            }
        });

        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);

    }

    /**
     * Shared by darDolarAPI and darGraficaAPI. A later call overwrites it before an earlier
     * response arrives, and that response then acts on the newer value.
     */
    String accion_a_seguir = null;

    /**
     * Fetches the record for one date and returns nothing. The listener merges the result, then
     * redraws the main fragment with that date or re-runs the calculator, depending on accion.
     */
    public void darDolarAPI(String fecha, String accion)
    {

      accion_a_seguir = accion;

        if(isInternetAvailable())
        {

            CharSequence sequence = DateFormat.format("yyyy-MM-dd", new Date().getTime());
            Map<String, String> parametros = new HashMap<>();

            parametros.put("pass", getSha1Hex(api_pass+sequence));
            parametros.put("funcion", "fecha");
            parametros.put("fecha", fecha);

            String url =    api_url + "?" + MapQuery.urlEncodeUTF8(parametros);

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                try
                {

                    // The service answers a date it does not have with a one-element array holding
                    // false.
                    if(response.toString().equals("[false]"))
                    {
                        throw new NoExisteException("Dollar not found");
                    }

                    Gson gson = new GsonBuilder().create();
                    ArrayList<Dolar> dolaresList = new ArrayList<>();
                    // Ends up as the date of the last element in the response, which is handed to
                    // the main fragment.
                    String lla = "";

                    for(int i = 0; i < response.length(); i++)
                    {
                        Dolar d= gson.fromJson(response.getJSONObject(i).toString(), Dolar.class);
                        lla = d.getFecha();
                        dolaresList.add(d);
                    }

                    agregarDolares(dolaresList);
                    guardarDolares();

                    // Any other action only updates the cache, with no redraw.
                    if(accion_a_seguir.equals(ACCION_MAIN))
                        actualizarFragmentoMain(null, lla);
                    else if(accion_a_seguir.equals(ACCION_CALCULADORA))
                        actualizarFragmentoCalculadora();

                }
                catch (NoExisteException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_no_existe, Toast.LENGTH_SHORT).show();
                    fechaNoEncontrada();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_api, Toast.LENGTH_SHORT).show();
                    fechaNoEncontrada();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.error_api, Toast.LENGTH_SHORT).show();
                fechaNoEncontrada();
            }
        });

        // Añadir peticion a cola
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);

        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.error_conectar_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the cached record for fecha at once. If none is cached, it starts darDolarAPI and
     * returns null, and the caller is refreshed later according to accion.
     */
    public Dolar darDolar(String fecha, String accion)
    {
        Dolar dolar = buscarDolar(fecha);

        if(dolar == null)
            darDolarAPI(fecha, accion);
        else
            return dolar;

        return null;
    }

    /**
     * Returns the last element of the sorted cache, or null when the list is null or empty.
     */
    public Dolar darUltimoDolar()
    {
        if(dolares != null)
            if(dolares.size() > 0)
                return dolares.get(dolares.size()-1);

        return null;
    }


    /**
     * Copies the first cantidad records in list order. A cantidad above the list size throws
     * IndexOutOfBoundsException, and zero or a negative value returns an empty list.
     */
    public ArrayList<Dolar> darDolares(int cantidad)
    {
        ArrayList<Dolar> dolaresTemp = new ArrayList<>();

        for(int i=0;i<cantidad;i++)
            dolaresTemp.add(dolares.get(i));

        return dolaresTemp;
    }

    /**
     * Linear search by exact string match on getFecha, so fecha must use the same text format as
     * the stored records.
     */
    public Dolar buscarDolar(String fecha)
    {
        if(dolares != null)
            if(dolares.size() > 0)
                for(int i=0; i< dolares.size(); i++)
                    if(dolares.get(i).getFecha().equals(fecha))
                        return dolares.get(i);

        return null;

    }

    /**
     * Serializes the whole list and writes it in the background with apply, replacing the previous
     * JSON.
     */
    public void guardarDolares()
    {
        Gson gson = new Gson();
        String json = gson.toJson(dolares);
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(getString(R.string.persistencia_dolares), json);
        prefsEditor.apply();
    }

    /**
     * Adds only records whose date is not cached yet, so duplicates from the cache or within the
     * response are skipped, then re-sorts. Each check scans the whole list, so the cost grows with
     * the product of both sizes.
     */
    public void agregarDolares(ArrayList<Dolar> nuevosDolares)
    {
        for(int i = 0; i < nuevosDolares.size(); i++)
            if(!dolarExiste(nuevosDolares.get(i).getFecha()))
                dolares.add(nuevosDolares.get(i));

        ordenarDolares();
    }

    public boolean dolarExiste(String fecha)
    {
        for(int i = 0; i < dolares.size(); i++)
            if(dolares.get(i).getFecha().equals(fecha))
                return true;

        return false;
    }

    /**
     * Replaces the list with an empty one and persists it; darUltimoDolar then returns null until
     * new data arrives.
     */
    public void borrarDolares()
    {
        dolares = new ArrayList<>();
        guardarDolares();
    }

    /**
     * Saving null stores JSON null, which onCreate reads back as having no chart.
     */
    public void borrarGrafica()
    {
        grafica = null;
        guardarGrafica();
    }

    /**
     * Relies on Dolar's natural ordering; darUltimoDolar returns the last element in this order.
     */
    public void ordenarDolares()
    {
        Collections.sort(dolares);
    }

    /**
     * Downloads the chart series and replaces the cached chart. The f value of the first element
     * becomes the chart id, which getGrafica later compares with today's date.
     */
    public void darGraficaAPI(String accion)
    {
        accion_a_seguir = accion;

        if(isInternetAvailable())
        {

            CharSequence sequence = DateFormat.format("yyyy-MM-dd", new Date().getTime());
            Map<String, String> parametros = new HashMap<>();

            parametros.put("pass", getSha1Hex(api_pass+sequence));
            parametros.put("funcion", "grafica");
            parametros.put("format", "gzip");

            String url = api_url + "?" + MapQuery.urlEncodeUTF8(parametros);

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                try
                {
                    Gson gson = new GsonBuilder().create();
                    ArrayList<GraficaValor> graficaValores = new ArrayList<>();
                    String fDes = "";

                    for(int i = 0; i < response.length(); i++)
                    {
                        GraficaValor gV = gson.fromJson(response.getJSONObject(i).toString(), GraficaValor.class);

                        if(i == 0)
                            fDes = gV.getF();

                        graficaValores.add(gV);
                    }

                    Grafica graficaTemp = new Grafica(fDes, graficaValores);

                    // The chart is replaced only after the whole array has parsed, so a failure
                    // leaves the previous chart in place.
                    MainActivity.this.grafica = graficaTemp;
                    guardarGrafica();

                    // The chart is repainted only when this request was made for the chart screen.
                    if(accion_a_seguir.equals(ACCION_GRAFICA))
                        actualizarFragmentoGrafica();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.error_api, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(getApplicationContext(), R.string.error_api, Toast.LENGTH_SHORT).show();
            }
        });

        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);


        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.error_conectar_internet, Toast.LENGTH_SHORT).show();
        }
    }


    public void guardarGrafica()
    {
        Gson gson = new Gson();
        String json = gson.toJson(grafica);
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(getString(R.string.persistencia_grafica), json);
        prefsEditor.apply();
    }

    /**
     * Persists the timestamp so the one-hour gate holds across launches.
     */
    public void guardarUltimaActualizacion()
    {
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putLong(getString(R.string.persistencia_actualizacion), ultimaActualizacionDolar);
        prefsEditor.apply();
    }

    /**
     * Hides the keyboard only when some view has focus, since the window token is taken from that
     * view.
     */
    public void ocultarTeclado()
    {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        if(getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

    }


    public Date getMinFecha() {
        return minFecha;
    }

    public void setMinFecha(Date minFecha) {
        this.minFecha = minFecha;
    }

    public String[] getIdiomas() {
        return this.idiomas;
    }

    public int getPreferencia_idioma()
    {
        return preferencia_idioma;
    }

    /**
     * Changing the language restarts the activity when the resulting locale differs from the
     * current default.
     */
    public void setPreferencia_idioma(int p)
    {
        preferencia_idioma = p;
        actualizarIdioma(true);
    }

    public void setCargarMenuActualizarToolbar(boolean c)
    {
        cargarMenuActualizarToolbar = c;
    }

    /**
     * Maps preferencia_idioma to a locale: 0 picks es-CO when the device language is spa and en-US
     * otherwise, 1 is es-CO, 2 is en-US, and any other value keeps the current default. Nothing
     * happens when the default already matches.
     */
    public void actualizarIdioma(boolean actualizar)
    {

        Locale nuevoLocal = Locale.getDefault();

        if(preferencia_idioma == 0)
        {
            if(systemLocale.equals("spa"))
                nuevoLocal = new Locale("es","CO");
            else
                nuevoLocal = new Locale("en","US");
        }
        else if(preferencia_idioma == 1)
        {
            nuevoLocal = new Locale("es","CO");
        }
        else if(preferencia_idioma == 2)
        {
            nuevoLocal = new Locale("en","US");
        }

        if(!Locale.getDefault().equals(nuevoLocal))
        {
            Locale.setDefault(nuevoLocal);
            Configuration config = new Configuration();
            config.locale = nuevoLocal;

            // Updates the base context's resources so that later getString calls and inflations
            // use the new language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


            if(actualizar)
            {

                // When actualizar is true, a fresh instance replaces this one so that views
                // already inflated pick up the new language.
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the cached chart immediately. When the chart is missing or dated before today, it
     * queues darGraficaAPI, and the new data reaches the screen later through
     * actualizarFragmentoGrafica.
     */
    public Grafica getGrafica()
    {
        //actualizar si se requiere
        try
        {
            if(grafica != null)
            {
                String id = grafica.getId();

                Date graficaId = new SimpleDateFormat("yyyy-MM-dd").parse(id);

                Calendar calGraficaId = Calendar.getInstance();
                Calendar calToday = Calendar.getInstance();

                calGraficaId.setTime(graficaId);
                calToday.setTime(new Date());


                // The chart is stale when it is from the same year and an earlier day of the year,
                // or from any earlier year. Example: an id on day 40 with today on day 41 triggers
                // a refresh; an id on day 41 does not.
                if( (calGraficaId.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) && calGraficaId.get(Calendar.DAY_OF_YEAR) < calToday.get(Calendar.DAY_OF_YEAR)) ||  (calGraficaId.get(Calendar.YEAR) < calToday.get(Calendar.YEAR)))
                {
                    darGraficaAPI(ACCION_GRAFICA);
                }


            }
        }
        catch (ParseException e)
        {
            // An unparsable id is only logged; no refresh is requested for it here.
            e.printStackTrace();
        }

        // With no chart this returns null, and the caller is redrawn once the download finishes.
        if(grafica == null)
            darGraficaAPI(ACCION_GRAFICA);

        return grafica;
    }

    public void setGrafica(Grafica grafica) {
        this.grafica = grafica;
    }

    /**
     * The formats are created in onCreate and shared with fragments through the getters below;
     * SimpleDateFormat is not thread-safe, so they belong on the main thread.
     */
    SimpleDateFormat formatoFechaCorto;

    SimpleDateFormat formatoFechaLargo;

    NumberFormat formatoNumero;

    SimpleDateFormat formatoFechaGrafica;


    /**
     * Holds the application context; isInternetAvailable gets the connectivity service through it.
     */
    static Context context;



    /**
     * Redraws the main fragment only when it occupies the container and is visible. The cast fails
     * for any other fragment type, and the empty catch turns that case into a no-op.
     */
    public void actualizarFragmentoMain(View v, String fecha)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        try
        {
            MainFragment mainFragment =
                    (MainFragment) fragmentManager.findFragmentById(R.id.contenido_principal);

            if (mainFragment != null && mainFragment.isVisible())
                mainFragment.mostrarDolarMainFragment(v, fecha);
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Repaints the chart fragment under the same visibility and cast rules as
     * actualizarFragmentoMain.
     */
    public void actualizarFragmentoGrafica()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        try
        {
        GraficaFragment graficaFragment =
                (GraficaFragment) fragmentManager.findFragmentById(R.id.contenido_principal);

        if (graficaFragment != null && graficaFragment.isVisible())
            graficaFragment.pintarGrafica(null, 0);

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Tells a visible main fragment that the date was not found, then shows the last cached record
     * instead, if one exists.
     */
    public void fechaNoEncontrada()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        try
        {
        MainFragment mainFragment =
                (MainFragment) fragmentManager.findFragmentById(R.id.contenido_principal);

        if (mainFragment != null && mainFragment.isVisible())
        {
            mainFragment.fechaNoEncontrada();

            Dolar dolar = darUltimoDolar();

            if(dolar != null)
            {
                actualizarFragmentoMain(null, dolar.getFecha());
            }
        }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Re-runs the calculator when it is the visible fragment, so a rate just fetched by
     * darDolarAPI gets used.
     */
    public void actualizarFragmentoCalculadora()
    {

        FragmentManager fragmentManager = getSupportFragmentManager();
        CalculadoraFragment calculadoraFragment =
                (CalculadoraFragment) fragmentManager.findFragmentById(R.id.contenido_principal);

        if (calculadoraFragment != null && calculadoraFragment.isVisible())
        {
            calculadoraFragment.calcular(null);
        }
    }

    public void setPreferencia_usarDatos(boolean p)
    {
        preferencia_usarDatos = p;
    }

    public boolean getPreferencia_usarDatos()
    {
        return preferencia_usarDatos;
    }

    public boolean getPreferencia_actualizar()
    {
        return preferencia_actualizar;
    }

    public void setPreferencia_actualizar(boolean p)
    {
        preferencia_actualizar = p;
    }

    public boolean getPreferencia_animar()
    {
        return preferencia_animar;
    }

    public void setPreferencia_animar(boolean p)
    {
        preferencia_animar = p;
    }

    /**
     * Returns the lowercase hex SHA-1 of the string's UTF-8 bytes, or null if hashing fails.
     */
    public static String getSha1Hex(String clearString)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(clearString.getBytes("UTF-8"));
            byte[] bytes = messageDigest.digest();
            StringBuilder buffer = new StringBuilder();
            for (byte b : bytes)
            {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, which
                // pads small bytes. Examples: 0x0a gives 266, hex 10a, kept as 0a; -1 gives 255
                // plus 256, hex 1ff, kept as ff.
                buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return buffer.toString();
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a main fragment for date d and marks the history drawer item. The swap goes on the
     * back stack, so Back returns to the previous screen.
     */
    public void mostrarHistorico(String d)
    {
        fragment = new MainFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.contenido_principal, fragment).addToBackStack(null).commit();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_historico);

        Bundle args = new Bundle();
        args.putString("fecha", d);

        // commit only schedules the transaction, so the arguments are attached before the fragment
        // is created and reads them.
        fragment.setArguments(args);
    }

    /**
     * Same pattern as mostrarHistorico, but with the calculator fragment and its drawer item.
     */
    public void mostrarCalculadora(String d)
    {
        fragment = new CalculadoraFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.contenido_principal, fragment).addToBackStack(null).commit();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_calculadora);

        Bundle args = new Bundle();
        args.putString("fecha", d);

        fragment.setArguments(args);
    }

    /**
     * Logs origen as an analytics action, then opens the system chooser to share texto as plain
     * text.
     */
    public void compartir(String texto, String origen)
    {


        registrarAccionAnalytics(origen);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, texto);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
    }

    public SimpleDateFormat getFormatoFechaCorto()
    {
        return this.formatoFechaCorto;
    }

    public SimpleDateFormat getFormatoFechaLargo()
    {
        return this.formatoFechaLargo;
    }

    public NumberFormat getFormatoNumero()
    {
        return this.formatoNumero;
    }

    public SimpleDateFormat getFormatoFechaGrafica()
    {
        return this.formatoFechaGrafica;
    }

    /**
     * Builds a notification whose tap opens MainActivity, with a back stack built from its
     * declared parents. FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces
     * its extras.
     */
    public void enviarNotificacion(String titulo, String texto)
    {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_logo)
                        .setContentTitle(titulo)
                        .setContentText(texto);

        Intent resultIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(ultimaNotificacion, mBuilder.build());

    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does the default behavior
     * pop the fragment back stack or finish.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Returning true shows the menu even when nothing was inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        if(cargarMenuActualizarToolbar)
        {
            getMenuInflater().inflate(R.menu.main, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        // The toolbar refresh ignores the one-hour gate and does not update
        // ultimaActualizacionDolar.
        if(id == R.id.action_update)
        {
            actualizarDolar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks a fragment for the tapped drawer item, records its id in fragmento, and replaces the
     * container with a back-stack entry. The community item opens a browser instead and skips the
     * swap.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        if (id == R.id.nav_hoy)
        {
            fragment = new MainFragment();
            fragmento = R.id.nav_hoy;
        }
        else if (id == R.id.nav_calculadora)
        {
            fragment = new CalculadoraFragment();
            fragmento = R.id.nav_calculadora;
        }
        else if (id == R.id.nav_grafica)
        {
            fragment = new GraficaFragment();
            fragmento = R.id.nav_grafica;
        }
        else if (id == R.id.nav_historico)
        {
            fragment = new HistoricoFragment();
            fragmento = R.id.nav_historico;
        }
        else if (id == R.id.nav_configuracion)
        {
            fragment = new ConfiguracionFragment();
            fragmento = R.id.nav_configuracion;
        }
        else if (id == R.id.nav_share)
        {

            fragment = new CompartirFragment();
            fragmento = R.id.nav_share;
        }
        else if (id == R.id.nav_traders_community) {
            openMenuTradersCommunity();
        }

        if (fragment != null && id != R.id.nav_traders_community)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.contenido_principal, fragment).addToBackStack(null).commit();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    //  Traders Community
    private static final String TRADERS_COMMUNITY_URL = "https://www.mql5.com/[lang:en|es]/auth_register?utm_source=dolar.colombia.android&utm_medium=traders.community&utm_term=traders.community&utm_content=register&utm_campaign=install.dolar.colombia";

    /**
     * The bracketed language macro in the URL is handed to UrlUtil.replaceLangMacros together with
     * preferencia_idioma before the browser opens.
     */
    private void openMenuTradersCommunity() {
        EventTrack.Community.publish();
        openInBrowser(this,
                UrlUtil.replaceLangMacros(TRADERS_COMMUNITY_URL, preferencia_idioma));
    }


    /**
     * Start Intent.ACTION_VIEW activity for specific URL
     *
     * @param context Context
     * @param url     URL to open
     */
    public static void openInBrowser(Context context, String url) {
        // Launch failures are swallowed: with no handling app, or with a blocked intent, the user
        // simply stays on this screen.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
        }
    }

    @Override
    protected void onPause()
    {

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(STATE_FRAGMENTO, fragmento);

        super.onSaveInstanceState(outState);

        try
        {
            // putFragment throws when the fragment is not currently held by the manager. The catch
            // lets the state save finish without it, and onCreate then falls back to MainFragment.
            getSupportFragmentManager().putFragment(outState, "fragment", fragment);
        }
        catch (Exception e)
        {

        }

    }

    private static final String COPYRIGHT = "https://www.syronix.net/licenses/mobile/mt5";
    private static final String SHOW_EVENT = "net.syronix.dolarcolombia.ui.SHOW_EVENT_ACTION";
    private static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    private static final String MQL5_WEBSITE = "https://www.mql5.com/";
    private static final String INSTALL_MT4 = "https://download.mql5.com/cdn/mobile/mt4/android?utm_source=syronix.dolarcolombia&utm_campaign=install.platform";
    private static final String INSTALL_MT5 = "https://download.mql5.com/cdn/mobile/mt5/android?utm_source=syronix.dolarcolombia&utm_campaign=install.platform";
    private static final String MT4_PACKAGE = "net.syronix.metatrader4";
    private static final String MT5_PACKAGE = "net.syronix.metatrader5";

    /**
     * Action names passed to registrarAccionAnalytics by this class and the fragments.
     */
    public static final String ANALYTICS_ACCION_HISTORICO = "ACCION_HISTORICO";
    public static final String ANALYTICS_ACCION_DOLAR = "ACCION_DOLAR";
    public static final String ANALYTICS_ACCION_CALCULADORA = "ACCION_CALCULADORA";
    public static final String ANALYTICS_ACCION_CALCULADORA_CALCULAR = "ACCION_CALCULADORA_CALCULAR";
    public static final String ANALYTICS_ACCION_CALCULADORA_COMPARTIR = "ACCION_CALCULADORA_COMPARTIR";
    public static final String ANALYTICS_ACCION_GRAFICA = "ANALYTICS_ACCION_GRAFICA";
    public static final String ANALYTICS_ACCION_CONFIGURACION = "ACCION_CONFIGURACION";
    public static final String ANALYTICS_ACCION_CONFIGURACION_BORRAR = "ACCION_CONFIGURACION_BORRAR";
    public static final String ANALYTICS_ACCION_COMPARTIR = "ACCION_COMPARTIR";
    public static final String ANALYTICS_ACCION_COMPARTIR_COMPARTIR = "ACCION_COMPARTIR_COMPARTIR";
    public static final String ANALYTICS_ACCION_COMPARTIR_WEB = "ACCION_COMPARTIR_WEB";
    public static final String ANALYTICS_ACCION_COMPARTIR_FACEBOOK = "ACCION_COMPARTIR_FACEBOOK";
    public static final String ANALYTICS_ACCION_COMPARTIR_TWITTER = "ACCION_COMPARTIR_TWITTER";
    public static final String ANALYTICS_ACCION_COMPARTIR_FEEDBACK = "ANALYTICS_ACCION_COMPARTIR_FEEDBACK";
    public static final String ANALYTICS_ACCION_CALIFICAR = "ANALYTICS_ACCION_CALIFICAR";


    /**
     * Sends one event under the category Action, with the given name as its action.
     */
    public void registrarAccionAnalytics(String action)
    {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
    }

    /**
     * Creates the tracker from the app_tracker XML configuration on first use; synchronized, so
     * concurrent first calls share one instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Calls EventTrack.RunStart.publish each time the activity starts, including returns from
        // the background.
        EventTrack.RunStart.publish();
    }



}
