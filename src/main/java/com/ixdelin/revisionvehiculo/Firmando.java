/*
 * Collects a handwritten signature on a Dibujar view and saves it as a JPEG file. onCreate copies
 * host, NV, company, signature type and image path from the intent into static fields, wires the
 * undo and save buttons, and calls paint.init once the view has been measured. Saving asks for
 * confirmation; with storage permission the drawing goes straight to insertImage, otherwise
 * askPermission runs and onRequestPermissionsResult does the same save on grant. On Android Q and
 * later insertImage writes the bitmap through a FileProvider URI to firma.jpg in the app's
 * pictures folder, records its path in rutaImagen and closes the activity.
 */
package com.ixdelin.revisionvehiculo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class Firmando extends AppCompatActivity {

    private boolean readPermissionGranted=false;
    private boolean writePermissionGranted=false;

    Upload upload;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * REQUEST_CODE is never assigned in this class, so askPermission and
     * onRequestPermissionsResult both use Java's int default of 0; the two must stay equal for a
     * grant to trigger the save.
     */
    int REQUEST_CODE ;
    private ImageButton save, stroke, undo;
    private Dibujar paint;
    static Integer SEGURO_COMPRADO;
    static String TIPO_FIRMA;
    Bitmap bmp;
    static String HOSTS = "";
    static String NV  = "";
    static String EMPRESA = "";
    static String rutaImagen = "";
    private ImageButton color;

    public Firmando() {
        // Required empty public constructor
        upload= new Upload(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmando);

        // first we want to get the message from intent
        Intent intent = getIntent();

        // we set the toolbar title
        setTitle("Entrega de Vehículos - Sección FIRMA");

        // The static fields keep the last intent's values across instances; NV and TIPO_FIRMA use
        // key constants from MainActivity and the others literal keys, and a missing extra leaves
        // null.
        rutaImagen= intent.getStringExtra("com.ixdelin.revisionvehiculo.rutaImagen");
        HOSTS= intent.getStringExtra("com.ixdelin.revisionvehiculo.HOSTS");
        NV  = intent.getStringExtra(MainActivity.NV);
        EMPRESA  = intent.getStringExtra("com.ixdelin.revisionvehiculo.EMPRESA");

        TIPO_FIRMA = intent.getStringExtra(MainActivity.TIPO_FIRMA); // cargo valor del tipo de firma

        paint = findViewById(R.id.drawing);
        save = findViewById(R.id.save_btn);
        undo = findViewById(R.id.btn_undo);
        TextView tituloFirma = findViewById(R.id.tituloFirma);
        tituloFirma.setText("Firme recuadro Blanco");

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paint.undo();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Firmando.this);


                // setCancelable(false) means the dialog closes only through one of its two
                // buttons, not by back press or an outside touch.
                alertDialogBuilder.setTitle("Atención")

                        .setMessage("Una vez guardada, no podrá modificar la Firma")
                        .setCancelable(false)
                        .setPositiveButton("Guardar Firma", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Dialog button callbacks already run on the UI thread, so
                                // runOnUiThread executes this block immediately instead of queuing
                                // it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Without the permission it is asked for first, and the
                                        // grant in onRequestPermissionsResult saves the drawing.
                                        if (ContextCompat.checkSelfPermission(Firmando.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            // The bitmap from paint.save() is kept in bmp; an
                                            // IOException from insertImage is only printed and the
                                            // activity stays open.
                                            bmp= paint.save();
                                            try {
                                                insertImage(bmp);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            askPermission();
                                        }
                                    }
                                });
                            }
                        })

                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();


                            }
                        });


                AlertDialog alertD = alertDialogBuilder.create();

                alertD.show();


            }


        });

        // Measured sizes are 0 before the first layout pass, so init waits for it; the listener
        // removes itself first, so init runs once and not on every later layout. init takes height
        // before width.
        ViewTreeObserver vto = paint.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                paint.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = paint.getMeasuredWidth();
                int height = paint.getMeasuredHeight();

                paint.init(height, width);
            }
        });

    }
    private void askPermission() {
        ActivityCompat.requestPermissions(this, new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                @NonNull int[] grantResults) {

        // Only results for REQUEST_CODE are handled; a grant repeats the save from the dialog so
        // the user need not press save again, while a denial only shows a toast.
        if (requestCode == REQUEST_CODE) {

            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                bmp = paint.save();
                try {
                    insertImage(bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(this, "Se requieren permisos para poder guardar la firma",
                        Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
    }






    /**
     * Nothing in this method sets respuesta to true, so callers always receive false; success
     * shows instead as finish() and a FileNotFoundException as a toast. Below Android Q nothing is
     * written and only the log line runs.
     */
    public final Boolean insertImage(Bitmap source) throws IOException {
        Boolean respuesta = false;

        Context mContext = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = mContext.getContentResolver();

            // crearRutaFirma creates firma.jpg and sets rutaImagen; getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths.
            File photoFile = crearRutaFirma();

            Uri imageUri = FileProvider.getUriForFile(this, "com.ixdelin.revisionvehiculo.FileProvider", photoFile);

            File directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // creamos un nombre de imagen que fosemos a utilizar en el directorio
            String nombreImagen = "firma.jpg";

            // Creamos el archivo  a utilizar para la imagen
            File archivo = new File(directorio, nombreImagen);

            // creamos la imagen
            archivo.createNewFile();

            if(archivo.exists()) {
                archivo.delete();
            }

            try {


                resolver.notifyChange(Objects.requireNonNull(imageUri), null);
                OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                // Quality 95 of 100; JPEG has no alpha channel, so transparent areas of the bitmap
                // are not kept as transparency.
                source.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();
                // finish() follows only a completed write and close, so any error leaves the user
                // on the signing screen.
                finish();
            } catch (FileNotFoundException e) {
                // Other IOExceptions, such as from crearRutaFirma or close, leave this method and
                // reach the caller's catch, which only prints them.
                Toast.makeText(this, "Algo salió mal" + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }




        }


        Log.e("Respuesta Firma", String.valueOf(respuesta));
        return respuesta;
    }


//crea el archivo de la firma y guarda su ruta en rutaImagen
    private File crearRutaFirma() throws IOException {

        // creamos un nombre de imagen que fosemos a utilizar en el directorio
        String nombreImagen = "firma.jpg";

        // getExternalFilesDir gives the app's own pictures folder, and createNewFile does nothing
        // when firma.jpg already exists, so every save reuses one path and rutaImagen always
        // points there.
        File directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Creamos el archivo  a utilizar para la imagen
        File file = new File(directorio, nombreImagen);

        // creamos la imagen
        file.createNewFile();

        //Tomamos la ruta de la imagen
        rutaImagen = file.getAbsolutePath();

        return file;

    }

    //este método crea una imagen con el directorio y nombre dado
    private File crearImagenFirma() throws IOException {

        // creamos un nombre de imagen que fosemos a utilizar en el directorio
        String nombreImagen = "firma.jpg";

        // Same steps and result as crearRutaFirma: a fixed firma.jpg in the pictures folder with
        // its absolute path stored in rutaImagen.
        File directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Creamos el archivo  a utilizar para la imagen
        File file = new File(directorio, nombreImagen);

        // creamos la imagen
        file.createNewFile();

        //Tomamos la ruta de la imagen
        rutaImagen = file.getAbsolutePath();

        return file;

    }


}
