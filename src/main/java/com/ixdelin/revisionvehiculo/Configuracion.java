/*
 * Lets the user edit and save the server host and company values, and downloads a new APK and
 * hands it to the installer. onCreate fills two fields from Config. The save button stores them,
 * returns them as the activity result and then ends the process after a dialog. Three labels write
 * fixed hosts into the host field. The update button runs update_apps on a worker thread: it
 * fetches the APK from MainActivity.HOSTS, keeps it only if firmaCoincide finds the same package
 * and signatures as the installed app, and then opens it with an ACTION_VIEW intent.
 */
package com.ixdelin.revisionvehiculo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class Configuracion extends AppCompatActivity {
	static String rutaFile = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Indicamos  el controlador de vistas que esta Activity se abrirá con una Vista en Modo Horizontal;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		Config config = new Config();
		config.load();
        // Configuración del Servidor para conectarse a la API de Autos
        EditText HOSTS = findViewById(R.id.editText1);

        // load() runs before any get, so both fields start from the HOSTS and EMPRESA values the
        // Config object reports after loading.
        HOSTS.setText(config.get("HOSTS"));

		EditText EMPRESA = findViewById(R.id.editText2);
		EMPRESA.setText(config.get("EMPRESA"));

		Button guardar = findViewById(R.id.button1);
		guardar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // OKEY, Guardamos los datos en la configuración
				EditText HOSTS = findViewById(R.id.editText1);
				EditText EMPRESA = findViewById(R.id.editText2);
				
				// Both keys are set on the fresh Config before the single store() call, so one
				// call persists both values.
				Config config =  new Config();
				config.set("HOSTS", HOSTS.getText().toString());
				config.set("EMPRESA", EMPRESA.getText().toString());
				config.store();

				// The same two values go back to the caller as RESULT_OK extras under the same key
				// names used in the stored configuration.
				Intent data = new Intent();
                data.putExtra("HOSTS", HOSTS.getText().toString());
				data.putExtra("EMPRESA", EMPRESA.getText().toString());
				setResult(RESULT_OK, data);
                // La Aplicación se cerrará para reiniciarse con la nueva configuración guardada
                final AlertDialog closeapp = new AlertDialog.Builder(Configuracion.this).create();
				closeapp.setTitle("Mensaje");
				closeapp.setMessage("La aplicaciónn se reiniciará.\n\n Vuelva abrir para ingresar con la nueva configuración.");
				closeapp.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// finish() followed by System.exit(0) ends the whole process, so the next
						// launch starts from scratch and reads the newly stored configuration.
						finish();
						System.exit(0);

					}
				});
				closeapp.setIcon(R.drawable.ic_close);
				closeapp.show();

			}
		});

        Button actualizar = findViewById(R.id.button2);
        actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The download runs on this thread, not the UI thread. An IOException,
                            // including a rejected signature, is logged and shown in a toast.
                            update_apps();
                            Log.i("prueba","prueba");
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // A Toast must be shown from the UI thread, so only the message is
                            // posted back while the failed download stays on the worker thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(Configuracion.this, "No se pudo actualizar: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });

		// Each preset label only replaces the host field's text; nothing is stored until the save
		// button is pressed.
		TextView presetPrueba = findViewById(R.id.textView1);
        presetPrueba.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		EditText HOSTS = findViewById(R.id.editText1);
        		HOSTS.setText("http://192.168.1.8");
        	}
        });

		TextView presetPrincipal = findViewById(R.id.textView2);
        presetPrincipal.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		EditText  HOSTS = findViewById(R.id.editText1);
        		HOSTS.setText("http://203.0.113.10");
        	}
        });

		TextView presetApi = findViewById(R.id.textView3);
        presetApi.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		EditText HOSTS = findViewById(R.id.editText1);
        		HOSTS.setText("https://api.taller.example");
        	}
        });

		}
	public void update_apps() throws IOException {
		String apkurl = MainActivity.HOSTS+ "/taller/mobile/apps/RevisionVehiculo.apk";

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			// The download runs on its own thread (button2); this only matters if it is called
			// on the main thread, where it would throw NetworkOnMainThreadException.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		String outputFileName = "TallerAPP.apk";
		URL url = new URL(apkurl);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod("GET");
		c.connect();
		//Obtenemos la URI de la tarjeta SD y agregamos la direccion nueva
		File tarjeta= Environment.getExternalStorageDirectory();//obtenemos la URI de la tarjeta SD
		// The APK goes to a download folder at the root of external storage; mkdir creates only
		// that last level and its result is not checked, so a failure surfaces as an exception
		// from FileOutputStream.
		File theDir = new File(tarjeta.getAbsolutePath()+"/download/");
		if (!theDir.exists()) {
			theDir.mkdir();
		}
		// The fixed name means each download overwrites the previous APK at the same path.
		File outputFile = new File(theDir,outputFileName);

		FileOutputStream fos = new FileOutputStream(outputFile);

		InputStream is = c.getInputStream();

		// Copies in 1024-byte chunks until read returns -1 at end of stream; only the len1 bytes
		// actually read are written, since the last chunk is usually shorter than the buffer.
		byte[] buffer = new byte[1024];
		int len1 = 0;
		while ((len1 = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len1);
		}
		fos.close();
		is.close();
		// The check runs after both streams are closed, so the archive on disk is complete; a
		// mismatch deletes the file and throws, and the button thread shows the message in a
		// toast.
		if (!firmaCoincide(outputFile)) {
			outputFile.delete();
			throw new IOException("El APK descargado no corresponde a esta aplicación");
		}
		Intent intent;
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N)
		{
			intent = new Intent(Intent.ACTION_VIEW);
			Uri APKURI= FileProvider.getUriForFile(this,"com.ixdelin.revisionvehiculo.FileProvider",outputFile);
			intent.setData(APKURI);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else
		{
			Uri apkUri = Uri.fromFile(outputFile);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		}

		startActivity(intent);
		Log.e("PERMISO", "OK");

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
								 int[] grantResults) {
		// Only the request code 786 sent by requestPermission is handled, and only with a toast on
		// grant; nothing is retried afterwards.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Para todos los chechks de permisos
		if (requestCode == REQUEST_WRITE_PERMISSION)
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				Toast.makeText(this, "Permission granted", Toast.LENGTH_LONG).show();
	}

	private void requestPermission() {
		// Below Android M, storage permission is granted at install time, so there is nothing to
		// request at run time.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Catching PERMISSIONS

			requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_WRITE_PERMISSION);
		}
	}

	private boolean canReadWriteExternal() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

	}

	/**
	 * True only when the archive parses, carries signatures, declares this app's package name, and
	 * its signature array equals the installed one element by element and in order. Example: an
	 * APK for another package returns false before the installed package is looked up; a
	 * NameNotFoundException also gives false.
	 */
	private boolean firmaCoincide(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo descargado = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (descargado == null || descargado.signatures == null || !getPackageName().equals(descargado.packageName)) {
			return false;
		}
		try {
			PackageInfo instalado = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(descargado.signatures, instalado.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static final int REQUEST_WRITE_PERMISSION = 786;
	/**
	 * createTempFile puts generated characters between the TallerAPP prefix and .apk, so each call
	 * makes a new empty file in the app's own downloads folder.
	 */
	private File createFile() throws IOException {
		String FileName = "TallerAPP"; // prefix name of Temp File
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File apk = File.createTempFile(FileName, ".apk", storageDir);
		return apk;
	}
    void OpenNewVersion(String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(location + "TallerAPP.apk")), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


	/**
	 * Unlike createFile the name is fixed, and createNewFile leaves an existing file untouched, so
	 * earlier content stays until it is overwritten.
	 */
	private File crearAPK() throws IOException {

		// nombre del archivo APK a utilizar en el directorio
		String nombreArchivo = "TallerAPP.apk";

		File directorio = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

		// Creamos el archivo a utilizar para el APK
		File file = new File(directorio, nombreArchivo);

		// creamos el archivo
		file.createNewFile();

		return file;
	}

}
