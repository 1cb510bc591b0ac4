/*
 * Drives the Configuracion screen under Robolectric against a local portal server. One test opens
 * it from the settings menu, checks that it is filled from cache.ini, saves new values and
 * confirms that the file, the result intent and a restarted MainActivity all see them. The others
 * press the update button: the served APK is downloaded and the installer opened only when the
 * archive's package name matches, and a slow server must not hold up the click.
 */
package com.ixdelin.revisionvehiculo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Settings and app update, from the Configuracion screen. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {
    /**
     * Gives each test a temporary folder for the server's files and stops the server afterwards.
     */
    @Rule public Dispositivo dispositivo = new Dispositivo();

    @Test
    public void configuracionGuardaHostYEmpresa() throws Exception {
        // Written as EMPRESA then HOSTS; after saving, the file is expected as HOSTS then EMPRESA,
        // so saving writes its own order.
        File ini = Dispositivo.cacheIni("EMPRESA=2", "HOSTS=http://127.0.0.2");
        MainActivity main = Dispositivo.iniciar();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // The settings screen is started for a result; building it from that intent gives it the
        // same extras.
        Intent abrir = shadowOf(main).getNextStartedActivityForResult().intent;
        Configuracion config = Robolectric.buildActivity(Configuracion.class, abrir).setup().get();
        EditText host = config.findViewById(R.id.editText1);
        EditText empresa = config.findViewById(R.id.editText2);
        assertEquals("http://127.0.0.2", host.getText().toString());
        assertEquals("2", empresa.getText().toString());

        // This label is expected to replace the host field with a preset address.
        config.findViewById(R.id.textView3).performClick();
        assertEquals("https://api.taller.example", host.getText().toString());
        host.setText(Dispositivo.HOST);
        empresa.setText("3");
        config.findViewById(R.id.button1).performClick();
        assertEquals(Arrays.asList("HOSTS=" + Dispositivo.HOST, "EMPRESA=3"), Files.readAllLines(ini.toPath()));
        Intent resultado = shadowOf(config).getResultIntent();
        assertEquals(Dispositivo.HOST, resultado.getStringExtra("HOSTS"));
        assertEquals("3", resultado.getStringExtra("EMPRESA"));
        assertTrue(Dispositivo.dialogo().startsWith("La aplicaciónn se reiniciará."));

        // Started only now, so the fresh MainActivity passes its connection check and registers
        // the bridge, and its static HOSTS and EMPRESA come from the saved file.
        dispositivo.servidor();
        assertNotNull(Dispositivo.puente(Dispositivo.iniciar()));
        assertEquals(Dispositivo.HOST, MainActivity.HOSTS);
        assertEquals("3", MainActivity.EMPRESA);
    }

    /** Downloads the served APK; the device answers that its archive is of this package or another. */
    private Configuracion actualizar(String paquete) throws Exception {
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        // The server serves files from getRoot, so these bytes are the APK body the app downloads.
        Files.write(new File(dispositivo.getRoot(), "RevisionVehiculo.apk").toPath(), "apk".getBytes());
        dispositivo.servidor();
        Dispositivo.iniciar();
        Configuracion config = Robolectric.buildActivity(Configuracion.class).setup().get();
        // The same signatures go on the downloaded archive and the installed package, so the
        // package name alone decides between the two outcomes.
        Signature[] firmas = {new Signature("0a0b0c")};
        PackageInfo descargado = new PackageInfo();
        descargado.packageName = paquete;
        descargado.signatures = firmas;
        PackageManager pm = config.getPackageManager();
        shadowOf(pm).setPackageArchiveInfo(apk().getAbsolutePath(), descargado);
        shadowOf(pm).getInternalMutablePackageInfo(config.getPackageName()).signatures = firmas;
        // Clears older toasts so esperarDescarga stops only on a toast caused by this click.
        ShadowToast.reset();
        config.findViewById(R.id.button2).performClick();
        esperarDescarga(config);
        return config;
    }

    /** The download runs on its own thread: idle until it has opened the installer or shown a toast. */
    private static void esperarDescarga(Configuracion config) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s; idling the main looper runs whatever the
        // download thread posted back.
        for (int i = 0; i < 1000 && shadowOf(config).peekNextStartedActivity() == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            Dispositivo.idle();
        }
    }

    private static File apk() {
        return new File(Environment.getExternalStorageDirectory(), "download/TallerAPP.apk");
    }

    @Test
    public void actualizarAbreElInstalador() throws Exception {
        Configuracion config = actualizar("com.ixdelin.revisionvehiculo");
        assertArrayEquals("apk".getBytes(), Files.readAllBytes(apk().toPath()));
        Intent instalar = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("content://com.ixdelin.revisionvehiculo.FileProvider/download/TallerAPP.apk", instalar.getDataString());
        // The installer needs read permission on the content URI.
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkDeOtroPaqueteSeBorra() throws Exception {
        Configuracion config = actualizar("com.otra.aplicacion");
        // An archive of another package is deleted and no installer is started.
        assertFalse(apk().exists());
        assertNull(shadowOf(config).getNextStartedActivity());
    }

    @Test
    public void descargaLentaNoDetieneLaPantalla() throws Exception {
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        CountDownLatch liberar = new CountDownLatch(1);
        CountDownLatch respondiendo = new CountDownLatch(1);
        // Port 80 on loopback, where the app connects; every request is held until liberar opens
        // or 5 s pass, then answered with 404.
        HttpServer lento = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        lento.createContext("/", ex -> {
            try {
                liberar.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            respondiendo.countDown();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        lento.start();
        try {
            Dispositivo.iniciar();
            Configuracion config = Robolectric.buildActivity(Configuracion.class).setup().get();
            ShadowToast.reset();
            config.findViewById(R.id.button2).performClick();
            // the click came back while the server still holds the APK
            assertEquals(1, respondiendo.getCount());
            liberar.countDown();
            esperarDescarga(config);
            assertNull(shadowOf(config).getNextStartedActivity());
        } finally {
            // Frees port 80 even when an assertion fails, for later tests.
            lento.stop(0);
        }
    }
}
