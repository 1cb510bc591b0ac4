package com.ixdelin.revisionvehiculo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: writes cache.ini with HOSTS=-Dhost (default http://127.0.0.1), launches
 * MainActivity under Robolectric and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arrancar() throws Exception {
        Dispositivo.cacheIni("HOSTS=" + System.getProperty("host", Dispositivo.HOST), "EMPRESA=1");
        MainActivity activity = Dispositivo.iniciar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("titulo:  " + activity.getTitle());
        System.out.println("url:     " + Dispositivo.url(activity));
        System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());
        System.out.println("dialogo: " + (dialogo == null ? null : shadowOf(dialogo).getMessage()));
    }
}
