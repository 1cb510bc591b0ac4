package com.ixdelin.revisionvehiculo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubs.PortalServer;

/**
 * Plays the device's part for the tests and the start example: storage, network, settings, and
 * the portal stand-in, stopped after each test with its folder.
 */
class Dispositivo extends TemporaryFolder {
    static final String HOST = "http://127.0.0.1";
    private HttpServer servidor;

    /** The device has external storage; cache.ini holds these lines (none: no file). */
    static File cacheIni(String... lineas) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // each test's device has new folders: forget those FileProvider kept from the last one
        Field rutas = FileProvider.class.getDeclaredField("sCache");
        rutas.setAccessible(true);
        ((Map<?, ?>) rutas.get(null)).clear();
        File ini = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cache.ini");
        if (lineas.length > 0) {
            Files.write(ini.toPath(), (String.join("\n", lineas) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return ini;
    }

    static void sinRed() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The portal stand-in on 127.0.0.1:80, where the app's connection check looks; serves and stores in getRoot(). */
    void servidor() throws IOException {
        servidor = PortalServer.start(80, getRoot(), getRoot());
    }

    void pararServidor() {
        if (servidor != null) servidor.stop(0);
        servidor = null;
    }

    @Override
    protected void after() {
        pararServidor();
        super.after();
    }

    static MainActivity iniciar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    static MainActivity.WebAppInterface puente(MainActivity activity) {
        return (MainActivity.WebAppInterface) shadowOf(web(activity)).getJavascriptInterface("Android");
    }

    static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webview_revisiones);
    }

    static String url(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    static String dialogo() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void pulsar(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
