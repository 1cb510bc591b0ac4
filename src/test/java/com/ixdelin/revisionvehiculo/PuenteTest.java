/*
 * Tests the JavaScript bridge that MainActivity registers as Android, with the portal server
 * running so the bridge exists. It covers taking a photo through the camera intent and its scaled
 * upload, toasts and dialogs that close the loading indicators, yes-or-no questions whose answers
 * load javascript: URLs with escaped arguments, vibration, and the password expiry and exit
 * notices. fotografiar plays the camera app's part, so each photo test only states the result
 * code.
 */
package com.ixdelin.revisionvehiculo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The page's calls to the "Android" bridge: photo, messages, questions and password notices. */
@RunWith(RobolectricTestRunner.class)
public class PuenteTest {
    /**
     * Temporary folder where the server stores uploads; the server is stopped after each test.
     */
    @Rule public Dispositivo dispositivo = new Dispositivo();
    private MainActivity activity;
    private MainActivity.WebAppInterface puente;

    /**
     * The server is up before start, or the bridge would not be registered.
     */
    @Before
    public void iniciar() throws Exception {
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        dispositivo.servidor();
        activity = Dispositivo.iniciar();
        puente = Dispositivo.puente(activity);
    }

    /** The camera app answers resultado; with RESULT_OK it has written a 2048x1600 photo where it was asked to. */
    private void fotografiar(int resultado) throws Exception {
        // Without this feature sacarFoto only shows a toast, as sinCamara checks.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        puente.sacarFoto("AB1234");
        Intent camara = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is a FileProvider content URI for pictures/foto.jpg.
        assertEquals("content://com.ixdelin.revisionvehiculo.FileProvider/pictures/foto.jpg", salida.toString());
        if (resultado == Activity.RESULT_OK) {
            // Plays the camera writing a 2048x1600 JPEG to that URI.
            try (OutputStream out = activity.getContentResolver().openOutputStream(salida)) {
                Bitmap.createBitmap(2048, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(activity).receiveResult(camara, resultado, null);
        // Idling runs the result handling, upload and dialog on the main looper.
        Dispositivo.idle();
    }

    @Test
    public void fotoSeEscalaYSeSube() throws Exception {
        fotografiar(Activity.RESULT_OK);
        File subida = new File(dispositivo.getRoot(), "AB1234/foto.jpg");
        BitmapFactory.Options medidas = new BitmapFactory.Options();
        medidas.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(subida.getPath(), medidas);
        // The 2048x1600 capture arrives halved to 1024x800.
        assertEquals(1024, medidas.outWidth);
        assertEquals(800, medidas.outHeight);
        // The server records the form fields beside the file: patente, empresa 1 and pais 1.
        assertEquals(Arrays.asList("patente=AB1234", "empresa=1", "pais=1"),
                Files.readAllLines(new File(dispositivo.getRoot(), "AB1234/foto.jpg.txt").toPath()));
        assertEquals("\n\nImagen guardada\n\n", Dispositivo.dialogo());
        Dispositivo.pulsar(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog asks the page to refresh its photo.
        assertEquals("javascript:actualizar_foto();", Dispositivo.url(activity));
    }

    @Test
    public void fotoCanceladaOConServidorCaidoNoSeGuarda() throws Exception {
        fotografiar(Activity.RESULT_CANCELED);
        // A cancelled capture uploads nothing.
        assertFalse(new File(dispositivo.getRoot(), "AB1234").exists());
        dispositivo.pararServidor();
        fotografiar(Activity.RESULT_OK);
        // With the server stopped the photo is not stored and no dialog is shown.
        assertFalse(new File(dispositivo.getRoot(), "AB1234").exists());
        assertNull(Dispositivo.dialogo());
    }

    @Test
    public void sinCamara() {
        puente.sacarFoto("AB1234");
        assertEquals("La Cámara no está disponible", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void mensajesCierranLaCarga() {
        View barra = activity.findViewById(R.id.progress_bar);
        puente.loadingDialog();
        AlertDialog carga = activity.loadingDialog.dialog;
        assertTrue(carga.isShowing());
        assertEquals("Cargando...", ((TextView) carga.findViewById(R.id.textView)).getText().toString());
        puente.progressBar();
        assertEquals(View.VISIBLE, barra.getVisibility());
        // A message toast also hides the loading dialog and the progress bar; alert and
        // generar_mensaje below do the same.
        puente.mensaje("Guardado");
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());
        assertFalse(carga.isShowing());
        assertEquals(View.GONE, barra.getVisibility());

        puente.loadingDialog();
        puente.progressBar();
        puente.alert("Patente no encontrada");
        assertEquals("Patente no encontrada", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.loadingDialog.dialog.isShowing());
        assertEquals(View.GONE, barra.getVisibility());

        puente.loadingDialog();
        puente.progressBar();
        puente.generar_mensaje("Aviso", "OT cerrada");
        // The message is framed by two newlines on each side.
        assertEquals("\n\nOT cerrada\n\n", Dispositivo.dialogo());
        assertFalse(activity.loadingDialog.dialog.isShowing());
        assertEquals(View.GONE, barra.getVisibility());

        puente.vibrar(300);
        Vibrator vibrador = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        // The duration passed in reaches the vibrator unchanged.
        assertEquals(300, shadowOf(vibrador).getMilliseconds());
    }

    @Test
    public void borrarFoto() {
        // This name is answered No at once, without asking.
        assertEquals("No", puente.pregunta("sin_imagen.png"));
        assertNull(Dispositivo.dialogo());
        puente.pregunta("it's.png");
        assertEquals("¿Estás seguro de borrar la imagen it's.png?", Dispositivo.dialogo());
        Dispositivo.pulsar(DialogInterface.BUTTON_POSITIVE);
        // The apostrophe is escaped with a backslash inside the single-quoted JavaScript argument.
        assertEquals("javascript:borrar_foto('it\\'s.png');", Dispositivo.url(activity));
    }

    @Test
    public void imprimirYLuegoCorreo() {
        puente.pregunta_imprimir("HP1,HP2");
        assertEquals("Lista de impresoras :HP1,HP2", ShadowToast.getTextOfLatestToast());
        assertEquals("¿Deseas Imprimir la OT?", Dispositivo.dialogo());
        // Declining to print leads to the e-mail question.
        Dispositivo.pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("¿Deseas Enviar Por Correo la OT?", Dispositivo.dialogo());
        Dispositivo.pulsar(DialogInterface.BUTTON_POSITIVE);
        // Accepting sends an empty string argument.
        assertEquals("javascript:enviar_email('');", Dispositivo.url(activity));
    }

    @Test
    public void descripcionDevuelveElTextoEscapado() {
        puente.descripcion("rayón", "c'1", "Puerta");
        EditText entrada = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.userInput);
        assertEquals("rayón", entrada.getText().toString());
        // The edited text replaces the prefilled one; its newline and the id's apostrophe are both
        // escaped, and the third argument does not appear in the script.
        entrada.setText("dos\nlíneas");
        Dispositivo.pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:descripcion('dos\\nlíneas','c\\'1');", Dispositivo.url(activity));
    }

    @Test
    public void avisosDeContrasena() {
        puente.expira_contrasena("5");
        // The day count is inserted into the notice.
        assertEquals("Contraseña se encuentra a 5 días de expirar,\nSe necesita cambiar", Dispositivo.dialogo());
        puente.salir_app_contrasena();
        assertTrue(Dispositivo.dialogo().startsWith("La aplicaciónn se cerrará."));
        Dispositivo.pulsar(DialogInterface.BUTTON_POSITIVE);
        // Confirming the exit notice finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
