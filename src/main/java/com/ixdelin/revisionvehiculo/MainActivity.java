/*
 * Hosts a web-based vehicle review app inside a landscape WebView and connects it to the device.
 * onCreate reads HOSTS and EMPRESA through Config and checks the network and a TCP connection to
 * the host. It then loads a page chosen by the exact HOSTS value and exposes WebAppInterface to
 * the page as "Android". Menu items and dialogs drive the page by loading "javascript:" URLs, and
 * the page calls back into WebAppInterface for toasts, dialogs, the progress bar, the camera and
 * the signature screen. A photo goes from sacarFoto to GoToCamara, dispatchTakePictureIntent and
 * crearImagen, then to onActivityResult, which shrinks, rewrites and uploads it. Static fields
 * such as HOSTS, EMPRESA, PATENTE and SEGURO_COMPRADO carry state between these steps.
 */
package com.ixdelin.revisionvehiculo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends AppCompatActivity  {

    /**
     * Built once with this activity. WebAppInterface starts it, and the alert, mensaje and
     * generar_mensaje callbacks and a successful upload in onActivityResult dismiss it.
     */
    final LoadingDialog loadingDialog = new LoadingDialog(MainActivity.this);
    final CustomMensaje customMensaje = new CustomMensaje(MainActivity.this);
    /**
     * Does the photo upload in onActivityResult, called with the stored image path, HOSTS,
     * PATENTE, EMPRESA and PAIS.
     */
    Upload upload = new Upload(MainActivity.this);

    /**
     * Set by crear_config_ini to the app's external Downloads files folder, the same folder where
     * cache.ini is looked for.
     */
    static File DIRECTORIO;
    public static String ENTREGA_VEHICULO;
    Dialog NewDialog;
    public static final  Integer PAIS=1;
    public static final int REQUEST_PERMISSION_CAMERA = 101;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    Uri fileUri;
    public final static String EXTRA_MESSAGE = "com.ixdelin.revisionvehiculo.MESSAGE";
    public final static String EXTRA_HOSTS = "com.ixdelin.revisionvehiculo.HOSTS";
    public final static String EXTRA_OT = "com.ixdelin.revisionvehiculo.OT";
    public final static String EXTRA_EMPRESA = "com.ixdelin.revisionvehiculo.EMPRESA";
    public final static String EXTRA_rutaImagen = "com.ixdelin.revisionvehiculo.rutaImagen";
    public static String OT ="";

    /**
     * Set by GoToCamara from the page's sacarFoto call and sent with the next upload, so it must
     * be set before the camera result arrives.
     */
    public static String PATENTE;
    public static String RUT;
    public static final int REQUEST_IMAGE_CAMERA = 101;
    /**
     * Absolute path of the capture file, set by crearImagen. It is the file uploaded in
     * onActivityResult and is passed to the signature screen by firma_nueva.
     */
    String rutaImagen="";
    boolean isActivo = false;
    /**
     * Request code that onActivityResult matches to run the resize and upload after the camera
     * returns.
     */
    private static final int REQUEST_TAKE_PHOTO = 123;
    Uri photoURI;
    File photoFile;
    ProgressBar progressBar;
    /**
     * Server base URL read from Config in onCreate. It picks the page to load and the logout URL,
     * and CreateTelnetSession takes the host to probe from it.
     */
    static String HOSTS="";
    static String SUBIDA="";
    /**
     * Defaults to "1". onCreate overwrites it from Config and writes "1" back when the setting is
     * absent.
     */
    static String EMPRESA="1";
    /**
     * Derived in onCreate: EMPRESA "1" gives "bf" and any other value gives "df".
     */
    static String EMPRESA_BD="";
    public static String  VERSION_NUEVA="";
    public static String  VERSION_ACTUAL="";
    static String TIPO_FIRMA="";
    /**
     * Stored by firma_nueva from the page's argument before the signature screen opens.
     */
    static Integer SEGURO_COMPRADO;
    public static String NV = "";
    String fileContent = "";

    /**
     * Sets up the screen in a fixed order. It relaxes StrictMode, hides the progress bar, prepares
     * the config file, then loads HOSTS and EMPRESA. The WebView is configured and a page loaded
     * only when ExisteConexion succeeds; otherwise ExisteConexion shows its exit dialog and the
     * WebView stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Log.e("Estado", "onCreate");
        Log.e("Version", "SDK  "+Build.VERSION.SDK_INT);
        // allow network in UI thread
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD){
            // permitAll lets the blocking socket check in CreateTelnetSession and the logout URL
            // read run on the main thread without a NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        // The boolean result is not read here, so startup continues whatever access has been
        // granted.
        checkPermission();
        try {
            // Runs before Config is loaded so the default settings exist on first launch. An
            // IOException is only printed and startup goes on.
            crear_config_ini();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Config config = new Config();
        config.load();

        HOSTS= config.get("HOSTS");
        EMPRESA= config.get("EMPRESA");
        // Must follow the HOSTS assignment, because the TCP probe takes its host from HOSTS.
        if (ExisteConexion()) {
            setTitle("Revisión de vehículo");
            WebView webview = findViewById(R.id.webview_revisiones);
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The page reaches WebAppInterface's @JavascriptInterface methods as window.Android,
            // for example Android.sacarFoto(patente).
            webview.addJavascriptInterface(new WebAppInterface(this), "Android");
            webSettings.setAllowFileAccess(true);
            webview.getSettings().setAppCacheEnabled(true);
            webview.getSettings().setDomStorageEnabled(true);
            webview.setWebViewClient(new WebViewClient());
            webview.setWebChromeClient(new WebChromeClient());

            // A missing EMPRESA setting is written back as "1" and read again, so the equals test
            // below always gets a non-null value.
            if (EMPRESA==null){
                config.set("EMPRESA", "1");
                config.store();
                EMPRESA= config.get("EMPRESA");
                Toast.makeText( getBaseContext(), "Agregando config EMPRESA=" + EMPRESA, Toast.LENGTH_SHORT).show();
            }
            if (EMPRESA.equals("1")) {
                EMPRESA_BD="bf";
            }else{
                EMPRESA_BD="df";
            }
            // Only two exact HOSTS strings load a page, each with its own path, and the first one
            // also adds id_emp=EMPRESA. Any other value, including one with a trailing slash,
            // shows "Sin Configuración" and loads nothing.
            if (HOSTS.equals("http://203.0.113.10") ){
                webview.loadUrl(HOSTS + "/portal/mobile/tablet_nueva_compra.php?id_emp=" + EMPRESA );
            } else if (HOSTS.equals("http://192.168.1.8")  ){
                String  Ambiente="Advertencia: Actualmente Estas en Ambiente de Prueba";
                webview.loadUrl(HOSTS + "/portal_Peru/mobile/tablet_nueva_compra.php");
                Toast toast = Toast.makeText(getApplicationContext(), Ambiente,  Toast.LENGTH_LONG);
                toast.show();
            } else {
                String  Ambiente="Sin Configuración";
                Toast toast = Toast.makeText(getApplicationContext(), Ambiente,  Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Maps each menu id to an action on the page, mostly by running a named JavaScript function or
     * jQuery Mobile page change in the WebView. Every path ends in returning true, so the menu
     * treats each item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebView webview;
        webview = findViewById(R.id.webview_revisiones);

        int id = item.getItemId();

        switch (id ) {
            case R.id.action_acerca_de:
                int versionCode = BuildConfig.VERSION_CODE;
                String versionName = BuildConfig.VERSION_NAME;
                VERSION_ACTUAL = versionName +" "+ versionCode;
                AlertDialog alertDialog1 = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog1.setTitle("Acerca de la Aplicación.");
                alertDialog1.setMessage("Sistema de Revisión de Servicios, Versión "+ VERSION_ACTUAL +"\n\nLa información contenida en esta aplicación es confidencial y propietaria y no puede ser utilizada por personas distintas a su(s) destinatario(s).\nLa utilización no autorizada de la información contenida en esta aplicación por cualquier forma puede ser sancionada criminalmente de conformidad con la Ley Chilena e infringir normas sobre propiedad intelectual, propiedad industrial o secretos comerciales.\n\n\n\nDudas y Consultas al Telefono 555000111\nDepartamento Desarrollos Especiales.");
                alertDialog1.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog1.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog1.show();
                return true;

            case R.id.action_settings:
                Toast.makeText( getApplicationContext(), "Seleccionado Configuracion", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getApplicationContext(), Configuracion.class);
                i.putExtra("name","leido ->"+"Nuevo");
                // Opens the settings screen with request code 4. onActivityResult has no branch
                // for code 4.
                startActivityForResult(i, 4);
                break;

            case R.id.action_logout:
                // Consulta el servidor antes de cerrar sesión; la respuesta no se utiliza
                try {
                    // Built before the page loads so one URL object serves the blocking read
                    // below. Any IOException from it or the read skips the rest of the try block,
                    // but the logout load after the catch still runs.
                    URL urlHora = new URL( this.HOSTS + "/portal/");
                    if (HOSTS.equals("http://203.0.113.10") ){
                        webview.loadUrl(this.HOSTS + "/portal/");
                    } else if (HOSTS.equals("http://192.168.1.8")  ){
                        String  Ambiente="Sesión Cerrada";
                        webview.loadUrl(this.HOSTS + "/portal_Peru/");
                        Toast toast = Toast.makeText(getApplicationContext(), Ambiente,  Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        String  Ambiente="Sin Configuración";
                        Toast toast = Toast.makeText(getApplicationContext(), Ambiente,  Toast.LENGTH_LONG);
                        toast.show();
                    }
                    // Ten-second connect timeout. The read happens on the main thread, which the
                    // StrictMode policy from onCreate allows.
                    URLConnection conexion = urlHora.openConnection();
                    conexion.setConnectTimeout(10 * 1000);
                    InputStream is = conexion.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String hora = br.readLine();
                    // Asks the page to reload itself one second later. This is queued before the
                    // logout URL below is loaded.
                    webview.loadUrl("javascript:setTimeout('history.go(0);',1000);");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Uses the same host branching as onCreate, so each known host gets the login.php
                // logout path under its own portal folder.
                if (HOSTS.equals("http://203.0.113.10") ){
                    webview.loadUrl(this.HOSTS + "/portal/login.php?op=logout");
                } else if (HOSTS.equals("http://192.168.1.8")  ){
                    String  Ambiente="Sesión Cerrada";
                    webview.loadUrl(this.HOSTS + "/portal_Peru/login.php?op=logout");
                    Toast toast = Toast.makeText(getApplicationContext(), Ambiente,  Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    String  Ambiente="Sin Configuración";
                    Toast toast = Toast.makeText(getApplicationContext(), Ambiente,  Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case R.id.action_limpiar:
                sacar_limpiar();
                break;

            case R.id.action_guardar:
                sacar_guardar();
                break;

            case R.id.action_refrescar:
                webview.loadUrl("javascript:buscar_patente();");
                break;

            case R.id.action_inicio:
                sacar_inicio();
                break;

            case R.id.action_fotos:
                webview.loadUrl("javascript:$.mobile.changePage('#fotos');");
                break;

            case R.id.action_chequeo:
                sacar_chequeo();
                break;

            case R.id.action_historial:
                sacar_historial();
                break;

            case R.id.action_camara:
                webview.loadUrl("javascript:sacar_foto();");
                break;

            case R.id.action_seccion:
                sacar_seccion();
                break;

            case R.id.action_changepwd:
                sacar_changepwd();
                break;

            case R.id.action_fallas:
                sacar_fallas();
                break;

            case R.id.action_cambiar_pagina:
                webview.loadUrl("javascript:cambiar_pagina();");
                break;

            case R.id.action_revision_vehiculo:
                sacar_revision_vehiculo();
                break;
        }
        return true;
    }

    /**
     * Switches the page to #fotos and, through the page's own setTimeout, calls its sacar_foto()
     * 1000 ms later. Both steps go in one javascript: URL. Each sacar_* helper returns "ok"
     * whatever the page does.
     */
    public String sacar_foto() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#fotos');"+
                        "setTimeout('sacar_foto();',1000);"
        );
        return "ok";
    }

    /**
     * Runs the page's limpiar() function. No connectivity check is made, unlike sacar_guardar.
     */
    public String sacar_limpiar() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:limpiar();");
        return "ok";
    }

    /**
     * Hides the page slide, changes to #revision_vehiculo and calls buscar_horarios(), in that
     * order and in a single script run.
     */
    public String sacar_revision_vehiculo() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:esconde_slide();" +
                        "$.mobile.changePage('#revision_vehiculo');"+
                        "buscar_horarios();"
        );
        return "ok";
    }

    /**
     * Returns the page to #page1 and then hides the slide.
     */
    public String sacar_inicio() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#page1');esconde_slide();");
        return "ok";
    }

    public String sacar_chequeo() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#barra-herramientas');");
        return "ok";
    }

    public String sacar_seccion() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#barra-seccion');");
        return "ok";
    }

    public String sacar_changepwd() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#barra-changepwd');");
        return "ok";
    }

    public String sacar_fallas() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#formularios');");
        return "ok";
    }

    public String sacar_fotos() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#fotos');" +
                        "setTimeout('sacar_foto();',1000);"
        );
        return "ok";
    }


    public String sacar_historial() {
        WebView webview = findViewById(R.id.webview_revisiones);
        webview.loadUrl("javascript:$.mobile.changePage('#historial');");
        return "ok";
    }

    /**
     * Runs the page's guardar() only after ExisteConexion passes. If it fails, the lost-connection
     * dialog appears instead and nothing is saved.
     */
    public void sacar_guardar() {
        if (ExisteConexion()) {
            Log.e("Guardar", "Entra a funcion Guardar");
            WebView webview = findViewById(R.id.webview_revisiones);
            webview.loadUrl("javascript:guardar();");
        }
    }
    /**
     * On Android 11 (R) and later only all-files access counts. On older versions both read and
     * write external storage permissions must be granted, or it returns false.
     */
    private boolean checkPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int result1 = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE);
            int result = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED
                    && result1 == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Makes sure the public download folder exists and, when cache.ini is missing from the app's
     * Downloads files folder, stores default HOSTS and EMPRESA values through Config.
     */
    void crear_config_ini() throws IOException {
        // requestPermissions is asynchronous, so the code below runs before the user answers the
        // permission prompt.
        revisaPermisosAlmacenamiento();
        File tarjeta = Environment.getExternalStorageDirectory();
        File file_carpeta = new File(tarjeta.getAbsolutePath() + "/download/");
        if(!file_carpeta.exists()){
            file_carpeta.mkdirs();
        }
        File file = new File(tarjeta.getAbsolutePath() + "/download/config.ini");

        String nombreArchivo = "cache.ini";
        // Also stores the folder in the static DIRECTORIO. getExternalFilesDir can return null
        // when external storage is unavailable.
        File directorio = DIRECTORIO = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file1 = new File(directorio, nombreArchivo);

        // en caso de que no exista lo crea
         if (!file1.exists()) {
            // Runs only when cache.ini is absent, so a stored configuration is never replaced by
            // these defaults.
            Config config = new Config();
            config.set("HOSTS","http://192.168.9.166");
            config.set("EMPRESA","1");
            config.store();
        }
    }

    /**
     * createNewFile does nothing when the file already exists, so repeated calls return the same
     * cache.ini File.
     */
    private File crearRutaCache() throws IOException {
        String nombreArchivo = "cache.ini";
        File directorio = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(directorio, nombreArchivo);
        file.createNewFile();
        return file;
    }

    /**
     * Ensures cache.ini exists and writes the given host into it through the FileProvider URI that
     * alterDocument opens.
     */
    void createCache(String hosts) throws IOException {
        File Archivo= crearRutaCache();
        // The authority string must match a FileProvider declared for the app; otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri imageUri = FileProvider.getUriForFile(this, "com.ixdelin.revisionvehiculo.FileProvider",Archivo);
        File directorio = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!directorio.exists()) {
            directorio.mkdir();
        }
        String nombreArchivo = "cache.ini";
        File archivo = new File(directorio, nombreArchivo);
        archivo.createNewFile();
        alterDocument(imageUri,hosts);
    }

    private void alterDocument(Uri uri,String hosts) {
        try {
            ParcelFileDescriptor pfd = this.getContentResolver().
                    openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());
            fileOutputStream.write(("EMPRESA=1\n" +"HOSTS="+hosts+"\n").getBytes());
            fileOutputStream.close();
            pfd.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for write-storage permission with request code 225 when it is denied. There is no
     * onRequestPermissionsResult here, so the answer is not handled in this class.
     */
    private void revisaPermisosAlmacenamiento() {
        // Revisión de permisos
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "Acceso archivos permitido", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},225);
        }
        return;
    }

    /**
     * Returns true only when the device has an active network and a TCP connection to the host
     * succeeds. Either failure shows a dialog whose first button finishes the activity and whose
     * "No" button just closes it, and the method returns false at once without waiting for the
     * choice.
     */
    private boolean ExisteConexion() {
        if(isConnected(this)) {
            // Checked second because a host probe is only meaningful once a network is present.
            // The host failure message names HOSTS, while the no-network message does not.
            if(CreateTelnetSession()) {
                return true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Se ha perdido la conexión a "+HOSTS+"\n\n" +
                        "¿Salir del sistema?")
                        .setPositiveButton("Salir del Sistema", new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog,int id){
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alerta = builder.create();
                alerta.show();
                return false;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Se ha perdido la conexión a Internet\n\n" +
                    "¿Salir del sistema?")
                    .setPositiveButton("Salir del Sistema", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })

                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alerta = builder.create();
            alerta.show();
            return false;
        }
    }

    /**
     * Checks that the host is reachable by opening and closing a plain TCP socket, with a
     * 10-second connect timeout. Any exception, including a null HOSTS, an unknown host or a
     * timeout, is caught and turns into false.
     */
    private boolean CreateTelnetSession() {
        try
        {
            String _ipAddr=HOSTS.replace("http://","").trim().replace("https://","").trim();
            // Port 80 for every host except the single exact HTTPS value below, which gets 443.
            int _ipPort=80;
            if (HOSTS.equals("https://api.taller.example") ){
                _ipPort=443;
            }

            Socket _socket;
            _socket = new Socket();
            // connect blocks the calling thread for up to 10 000 ms, which is the main thread when
            // called from onCreate or the menu.
            _socket.connect(new InetSocketAddress(_ipAddr, _ipPort), 10 * 1000);
            _socket.setSoTimeout(10 * 1000); // 10 segundos
            _socket.setKeepAlive(true); // Mantenemos la conexión activa
            _socket.close(); // la comprobación terminó

            return true;
        }
        catch(Exception e)
        {
            System.out.println("Excepcion: " + e);
            return false;
        }
    }

    /**
     * From Android 6 (M) the active network's transports decide: Wi-Fi, cellular, Ethernet or
     * Bluetooth count as connected, and a VPN-only or missing network does not. Older versions
     * fall back to NetworkInfo.isConnected.
     */
    private boolean isConnected(MainActivity mainActivity) {
        ConnectivityManager conMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network nw = conMgr.getActiveNetwork();
            if (nw == null) return false;
            final NetworkCapabilities actNw = conMgr.getNetworkCapabilities(nw);
            return actNw != null && (actNw.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) || actNw.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR ) ||
                    actNw.hasTransport( NetworkCapabilities.TRANSPORT_ETHERNET ) || actNw.hasTransport( NetworkCapabilities.TRANSPORT_BLUETOOTH ));
        } else {
            final NetworkInfo nwInfo = conMgr.getActiveNetworkInfo();
            return nwInfo != null && nwInfo.isConnected();
        }
    }



    /**
     * Handles the camera result. Any other request code, or a cancelled capture, falls through
     * without action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OutputStream outputStream;

        super.onActivityResult(requestCode, resultCode, data);

        // Both conditions are needed: a cancelled capture returns RESULT_CANCELED and leaves
        // foto.jpg empty or unchanged, so nothing is resized or uploaded.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            Log.e("onActivity de Tomar Foto", "OK");
            File Dir=getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Downsamples the captured foto.jpg to fit about 1024x800 and re-encodes it as Base64
            // JPEG text. This keeps the uploaded file far smaller than the camera's full-size
            // image.
            String codigo_transmitir = crearCodigo(Dir.toString()+ "/" + "foto.jpg",1024,800);
            // Overwrites the same foto.jpg with the reduced image, which is the file rutaImagen
            // points to, so the upload below sends the smaller version.
            guardarImagen(codigo_transmitir,Dir.toString()+ "/" +"foto.jpg");
            // Upload arguments come from shared state: rutaImagen from crearImagen, PATENTE from
            // GoToCamara, and HOSTS and EMPRESA from onCreate. When it returns false, no dialog is
            // shown and the loading dialog is not dismissed here.
            if (upload.uploadFileNew(rutaImagen, HOSTS, PATENTE, EMPRESA, PAIS)) {
                Log.e("onActivity", "SE Realiza UPLOAD");
                loadingDialog.dismissDialog();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder
                        .setTitle("Información")
                        .setMessage("\n\nImagen guardada\n\n")
                        .setCancelable(true)
                        .setIcon(R.drawable.success)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WebView webview = findViewById(R.id.webview_revisiones);
                                // Asks the page to refresh its photo display only after the user
                                // confirms the success dialog.
                                webview.loadUrl("javascript:actualizar_foto();");
                            }
                        })
                ;

                AlertDialog alertD = alertDialogBuilder.create();
                alertD.show();
            }
        }
        if (requestCode == 321) {
            Uri uri = null;
            if (data != null) {
                try {
                    outputStream = getContentResolver().
                            openOutputStream(uri);
                    outputStream.write(Integer.parseInt("Esta es una prueba"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the page's plate value in PATENTE before launching the camera, so the later upload
     * can attach it.
     */
    private void GoToCamara(String patente) {
        PATENTE=patente;
        Log.e("PATENTE",patente);
        Log.e("GotoCamara", "OK");
        dispatchTakePictureIntent();
    }

    /**
     * Launches the camera app to write straight into foto.jpg through a FileProvider URI.
     * onActivityResult then reads that file back from the Pictures files folder by the same fixed
     * name.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When the device has no camera, only a toast is shown and no activity is started, so
        // onActivityResult never runs for this attempt.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Crea el archivo donde debería ir la foto
            File photoFile = null;
            try {
                // If the file cannot be created, photoFile stays null and the camera is silently
                // not launched.
                photoFile = crearImagen();
            } catch (IOException ex) {
                // Error producido al crear
            }
            // Continúa solo si el archivo fue creado con éxito
            if (photoFile != null) {
                String fileName = "foto.jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                fileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // A content URI is required because a raw file path cannot be shared with the
                // camera app on Android 7 and later. The authority must match the app's declared
                // FileProvider.
                photoURI =  FileProvider.getUriForFile(this,   "com.ixdelin.revisionvehiculo.FileProvider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result arrives in onActivityResult under REQUEST_TAKE_PHOTO (123).
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
        else {
            Toast.makeText(getBaseContext(), "La Cámara no está disponible", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always uses the same name in the Pictures files folder, so each capture replaces the
     * previous one. The method records the path in rutaImagen as a side effect.
     */
    public File crearImagen() throws IOException {

        String nombreImagen = "foto.jpg";
        File directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(directorio, nombreImagen);
        file.createNewFile();
        rutaImagen = file.getAbsolutePath();
        Log.e("rutaImagen ", rutaImagen);
        return file;
    }

    /**
     * Decodes the Base64 text and writes the bytes to ruta, deleting any existing file first. A
     * failure is only printed, and "ok" is returned in every case.
     */
    public String guardarImagen(String imagenBase64, String ruta )
    {

        byte[] data = Base64.decode(imagenBase64, Base64.DEFAULT);
        try
        {
            File fo = new File(ruta);
            if (fo.exists()) {
                fo.delete();
            }

            File file2 = new File(ruta);

            // Opened in append mode, but because the old file was deleted just before, the result
            // holds only the new bytes.
            FileOutputStream os = new FileOutputStream(file2, true);
            os.write(data);
            os.flush();
            os.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "ok";
    }
    /**
     * Combines the two steps: a bounded decode of the file, then JPEG and Base64 encoding. A file
     * that cannot be decoded gives a null bitmap, and the encode step then throws.
     */
    public static String crearCodigo(String ruta, int ancho, int alto) {
        Bitmap bitmap = decodeSampledBitmapFromFile(ruta, ancho, alto);
        return encodeTobase64(bitmap);
    }

    /**
     * Compresses at JPEG quality 100, then Base64 encodes with DEFAULT flags, which insert line
     * breaks. Base64.decode in guardarImagen accepts them.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded= Base64.encodeToString(b,Base64.DEFAULT);
        return imageEncoded;
    }

    /**
     * Reads only the image size first, then decodes with a sample factor chosen to bring the image
     * near the requested box. RGB_565 uses 2 bytes per pixel instead of 4, which halves memory.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight)
    {
        // Obtener las dimensiones sin decodificar el bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the decoder returns no bitmap and only fills outWidth and
        // outHeight. A file that cannot be read leaves both at -1, so no scaling is chosen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calcular el valor inSampleSize
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // The height is checked first. For example, a 4000x3000 photo with a 1024x800 box gives
        // round(3000/800) = round(3.75) = 4.
        if (height > reqHeight)
        {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        // The width check uses the height-based factor. In the 4000x3000 case, 4000/4 = 1000 is
        // not above 1024, so the factor stays 4 and the decode is about 1000x750. A wider image
        // would have the factor recomputed from width alone.
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth)
        {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        options.inSampleSize = inSampleSize;

        // Decodificar bitmap con inSampleSize configurado
        options.inJustDecodeBounds = false;
        // Second decode with inJustDecodeBounds switched off, producing the actual reduced bitmap
        // at the chosen sample size.
        return BitmapFactory.decodeFile(path, options);
    }
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public String alert(String mensaje) {
            // Shows the page's message as a long toast, closes the loading dialog and, if the
            // progress bar is showing, hides it on the UI thread. Returns "ok" to the page.
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            Log.e("public function alert", "SI");
            loadingDialog.dismissDialog();
            if ( progressBar.getVisibility() == View.VISIBLE) {
                Log.e("Quitar progressBar desde function alert", "SI");
                runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar = findViewById(R.id.progress_bar);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
            return "ok";
        }

        /**
         * Same cleanup as alert but with a short toast, so the page can end a loading state with
         * either call.
         */
        @JavascriptInterface
        public String mensaje(String mensaje) {
            Toast.makeText(getBaseContext(), mensaje, Toast.LENGTH_SHORT).show();
            loadingDialog.dismissDialog();
            if ( progressBar.getVisibility() == View.VISIBLE) {
                Log.e("Quitar progressBar desde mensaje", "SI");
                runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar = findViewById(R.id.progress_bar);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            return "ok";
        }

        /**
         * Entry point for photos from the page. The plate argument becomes PATENTE, and the result
         * arrives later in onActivityResult rather than through this return value.
         */
        @JavascriptInterface
        public String sacarFoto(String patente) {
            GoToCamara(patente);
            return "ok";
        }

        /**
         * Vibrates for tiempo milliseconds using the deprecated single-duration Vibrator call.
         */
        @JavascriptInterface
        public void vibrar(int tiempo) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(tiempo);
        }

        /**
         * Shows the progress bar. It is hidden again by alert, mensaje or generar_mensaje, which
         * the page must call to clear it.
         */
        @JavascriptInterface
        public String progressBar() {
            Log.e("progressBar", "OK");
            runOnUiThread(new Runnable() {
                public void run() {

                    progressBar = findViewById(R.id.progress_bar);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
            return "ok";
        }

        /**
         * Starts the shared loading dialog with the text "Cargando...". It is closed by the same
         * callbacks that hide the progress bar, or by a successful upload.
         */
        @JavascriptInterface
        public void loadingDialog() {
            Log.e("loadingDialog", "OK");
            String message= "Cargando...";
            loadingDialog.startLoadingDialog(message);
        }

        /**
         * Returns "No" for the placeholder name "sin_imagen.png" without asking anything. An empty
         * name returns "ok" with no dialog. Any other name shows a confirmation and returns "ok"
         * at once, before the user answers.
         */
        @JavascriptInterface
        public String pregunta(final String nombreImagen) {


            if (nombreImagen.equals("sin_imagen.png")) {
                return "No";
            } else  if (!nombreImagen.isEmpty()) {
                // Non-cancelable, so the user must pick one of the two buttons. Only "Si borrar"
                // calls back into the page.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                Log.e("Guardar", "ver 4");
                alertDialogBuilder
                        .setTitle("Pregunta")
                        .setMessage("¿Estás seguro de borrar la imagen " + nombreImagen + "?")
                        .setCancelable(false)
                        .setPositiveButton("Si borrar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.e("Guardar", "ver 2");
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        WebView webview = findViewById(R.id.webview_revisiones);
                                        Log.e("Guardar", "ver 1");
                                        Log.e("Guardar", nombreImagen);
                                        // The name is escaped so a quote in it cannot end the
                                        // JavaScript string early. For example, a'b.png becomes
                                        // borrar_foto('a\'b.png').
                                        webview.loadUrl("javascript:borrar_foto('" + escaparJs(nombreImagen) + "');");
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cerrar el cuadro de dialogo
                                dialog.cancel();
                            }
                        });

                AlertDialog alertD = alertDialogBuilder.create();
                alertD.show();
            }
            return "ok";
        }




        /**
         * Shows a title and message dialog padded with blank lines, then closes the loading dialog
         * and the progress bar like alert does. The OK button only closes the dialog.
         */
        @JavascriptInterface
        public void generar_mensaje(String titulo, String mensaje ) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder
                            .setTitle(titulo)
                            .setMessage("\n\n"+mensaje+"\n\n")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                    ;

                    AlertDialog alertD = alertDialogBuilder.create();
                    alertD.show();
            loadingDialog.dismissDialog();
            if ( progressBar.getVisibility() == View.VISIBLE) {
                Log.e("Quitar progressBar desde generar_mensaje", "SI");
                runOnUiThread(new Runnable() {
                    public void run() {

                        progressBar = findViewById(R.id.progress_bar);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }



        /**
         * Shows the printer list as a toast and asks about printing. OK only closes the dialog,
         * while Cancel goes on to the e-mail question.
         */
        @JavascriptInterface
        public String pregunta_imprimir(String impresoras) {

            Toast toast = Toast.makeText(getBaseContext(), "Lista de impresoras :" + impresoras, Toast.LENGTH_SHORT);
            toast.show();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

            alertDialogBuilder
                    .setTitle("Pregunta")
                    .setMessage("¿Deseas Imprimir la OT?")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Chains straight into the e-mail question, so declining to print
                            // leads to being asked about e-mail.
                            pregunta_correo();
                        }
                    })
            ;

            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
            return "ok";
        }

        /**
         * JavaScript-visible wrapper. The page can ask the e-mail question directly, while Java
         * code calls pregunta_correo_java.
         */
        @JavascriptInterface
        public String pregunta_correo() {

            return pregunta_correo_java();
        }

        /**
         * Not annotated, so the page cannot call it directly. OK runs the page's enviar_email('')
         * and Cancel only closes the dialog.
         */
        public String pregunta_correo_java() {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

            alertDialogBuilder
                    .setTitle("Pregunta")
                    .setMessage("¿Deseas Enviar Por Correo la OT?")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            WebView webview = findViewById(R.id.webview_revisiones);
                            webview.loadUrl("javascript:enviar_email('');");
                        }
                    })

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // cerrar el cuadro de dialogo
                            dialog.cancel();
                        }
                    })
            ;

            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
            return "ok";
        }

        /**
         * Records seguro_comprado in SEGURO_COMPRADO and opens the Firmando screen with the host,
         * company, image path and signature type as extras.
         */
        @JavascriptInterface
        public void firma_nueva(int tipo_firma, int seguro_comprado) {
            String mensaje_firma;
            SEGURO_COMPRADO = seguro_comprado;
            // Only the value 1 selects the acta-entrega message; every other value gets the second
            // message.
            if (tipo_firma == 1)
                mensaje_firma = "Firma Acta Entrega";
            else
                mensaje_firma = "Firma Seguro NO Contratado";

            Toast.makeText(getApplicationContext(), mensaje_firma, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), mensaje_firma, Toast.LENGTH_SHORT).show();
            Toast.makeText(getApplicationContext(), mensaje_firma, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(MainActivity.this, Firmando.class);
            intent.putExtra(EXTRA_HOSTS, HOSTS);
            intent.putExtra(EXTRA_EMPRESA, EMPRESA);
            intent.putExtra(EXTRA_rutaImagen, rutaImagen);
            // The signature type is sent as a String under the key held in TIPO_FIRMA, so Firmando
            // must read it with that same key.
            intent.putExtra(TIPO_FIRMA, String.valueOf(tipo_firma));
            startActivity(intent);
        }

        /**
         * Called by the page after a password or configuration change. OK finishes this activity
         * so the user reopens it and startup runs again.
         */
        @JavascriptInterface
        public void salir_app_contrasena() {
            AlertDialog alertDialog1 = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog1.setTitle("Mensaje");
            alertDialog1.setMessage("La aplicaciónn se cerrará.\n\n Vuelva abrir para ingresar con la nueva configuración.");
            alertDialog1.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog1.show();
        }

        /**
         * Shows only an information dialog with the number of days as sent by the page. No change
         * is forced from here.
         */
        @JavascriptInterface
        public void expira_contrasena(String dias) {
            AlertDialog alertDialog1 = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog1.setTitle("Contraseña");
            alertDialog1.setMessage("Contraseña se encuentra a "+ dias +" días de expirar,"+"\nSe necesita cambiar");
            alertDialog1.setIcon(android.R.drawable.ic_dialog_info);
            alertDialog1.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog1.show();
        }

        // Escapa un texto para insertarlo dentro de una cadena JavaScript entre comillas simples
        private String escaparJs(CharSequence texto) {
            // Backslashes are doubled first so the escapes added next are not doubled again. For
            // example, O'Ne\l followed by a newline becomes O\'Ne\\l\n.
            return texto.toString()
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\r", "\\r")
                    .replace("\n", "\\n");
        }

        /**
         * Opens a text prompt prefilled with valor and titled with items. On OK it sends the text
         * and the control name to the page's descripcion function. The call returns "ok" before
         * the user answers, and any error while building the dialog is shown as a toast.
         */
        @JavascriptInterface
        public String descripcion(String valor, final String control, String items) {

            try {
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(mContext);
                View promptView = layoutInflaterAndroid.inflate(R.layout.descripcion, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setView(promptView);

                alertDialogBuilder.setTitle("Descripción " + items);
                alertDialogBuilder.setMessage("Justifique:");

                final EditText input = promptView.findViewById(R.id.userInput);
                // Prefilling with the page's current value lets the user edit an earlier
                // justification instead of retyping it.
                input.setText(valor);
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Codigo para el botón OK
                                      runOnUiThread(new Runnable() {
                                            public void run() {

                                                WebView webview = findViewById(R.id.webview_revisiones);
                                                // Both values are escaped for single-quoted
                                                // JavaScript, so a typed quote or line break cannot
                                                // break the call. For example, input "it's ok" with
                                                // control c1 runs descripcion('it\'s ok','c1').
                                                webview.loadUrl("javascript:descripcion('" + escaparJs(input.getText()) + "','" + escaparJs(String.valueOf(control)) + "');");
                                            }
                                        });
                                    }
                                }
                        )
                ;

                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

                AlertDialog alertD = alertDialogBuilder.create();

                alertD.show();
            } catch (Exception e) {
                // Any failure while building or showing the dialog only gives a generic toast and
                // a stack trace, and the page still receives "ok".
                Toast.makeText(mContext,"Exception",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return "ok";
        }
    }
}
