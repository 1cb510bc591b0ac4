/*
 * Tests the signature flow. The page bridge's firma_nueva opens Firmando with the host extra,
 * synthetic touches draw strokes on its Dibujar view, and undo removes the last one. Saving writes
 * firma.jpg to the app's pictures folder when storage permission is already granted, or after a
 * granting answer when it had to be requested.
 */
package com.ixdelin.revisionvehiculo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Signature: firma_nueva opens Firmando, strokes, undo and save. */
@RunWith(RobolectricTestRunner.class)
public class FirmaTest {
    @Rule public Dispositivo dispositivo = new Dispositivo();
    private Firmando firmando;
    private Dibujar dibujo;

    @Before
    public void abrirFirma() throws Exception {
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        dispositivo.servidor();
        MainActivity main = Dispositivo.iniciar();
        Dispositivo.puente(main).firma_nueva(1, 0);
        assertEquals("Firma Acta Entrega", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Firmando.class.getName(), intent.getComponent().getClassName());
        assertEquals(Dispositivo.HOST, intent.getStringExtra(MainActivity.EXTRA_HOSTS));
        firmando = Robolectric.buildActivity(Firmando.class, intent).setup().get();
        // Runs main-looper tasks due within 100 ms before the view is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dibujo = firmando.findViewById(R.id.drawing);
    }

    /**
     * One horizontal stroke at height y from x 20 through 100 to 180, so pixel (60, y) lies on it.
     */
    private void trazo(float y) {
        long t = SystemClock.uptimeMillis();
        dibujo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        dibujo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        dibujo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 180, y, 0));
    }

    private static boolean oscuro(int pixel) {
        // The pen color rgb(20, 20, 60) sums to 100 and white to 765, so 300 separates stroke from
        // background.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 300;
    }

    private void guardar() {
        // Saving asks for confirmation; the positive button confirms it.
        firmando.findViewById(R.id.save_btn).performClick();
        Dispositivo.pulsar(DialogInterface.BUTTON_POSITIVE);
    }

    private File firma() {
        return new File(firmando.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "firma.jpg");
    }

    @Test
    public void trazosDeshacerYGuardar() {
        trazo(40);
        trazo(90);
        // Both strokes are present before undo.
        assertTrue(oscuro(dibujo.save().getPixel(60, 90)));
        firmando.findViewById(R.id.btn_undo).performClick();
        Bitmap dibujado = dibujo.save();
        assertTrue(oscuro(dibujado.getPixel(60, 40)));
        // Undo removed only the later stroke, the one at y 90.
        assertFalse(oscuro(dibujado.getPixel(60, 90)));

        // Granted up front, so confirming saves at once.
        shadowOf(firmando.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        guardar();
        Bitmap jpeg = BitmapFactory.decodeFile(firma().getPath());
        // JPEG is lossy, so pixels are checked for darkness rather than exact values.
        assertEquals(dibujado.getWidth(), jpeg.getWidth());
        assertTrue(oscuro(jpeg.getPixel(60, 40)));
        assertFalse(oscuro(jpeg.getPixel(60, 90)));
        assertTrue(firmando.isFinishing());
    }

    @Test
    public void permisoPedidoConcedidoYDenegado() {
        trazo(40);
        // Without the permission nothing is written and the permission is requested instead.
        guardar();
        assertFalse(firma().exists());
        String[] permiso = shadowOf(firmando).getLastRequestedPermission().requestedPermissions;
        // A denial shows a toast and writes nothing; the later grant saves the same drawing.
        firmando.onRequestPermissionsResult(0, permiso, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Se requieren permisos para poder guardar la firma", ShadowToast.getTextOfLatestToast());
        assertFalse(firma().exists());
        firmando.onRequestPermissionsResult(0, permiso, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(oscuro(BitmapFactory.decodeFile(firma().getPath()).getPixel(60, 40)));
    }
}
