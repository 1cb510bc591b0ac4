/*
 * Sends one image with three text fields as a hand-built multipart/form-data POST and reports
 * success only for HTTP 200. The text parts are written first through campo, then the file part
 * streamed in 8 KB chunks, then the closing delimiter. The response code is read only after the
 * body stream is closed. Any IOException is printed and turned into false.
 */
package com.ixdelin.revisionvehiculo;

import android.app.Activity;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sube una imagen al servidor (portal/mobile/upload.php) como multipart/form-data, junto con
 * la patente, la empresa y el país. Corre en el hilo de quien la llama.
 */
public class Upload {
    Activity activity;

    Upload(Activity myActivity) {
        activity = myActivity;
    }

    /** Devuelve true cuando el servidor responde 200; false si falta el archivo o falla el envío. */
    public boolean uploadFileNew(String rutaImagen, String hosts, String patente, String empresa, Integer pais) {
        File imagen = new File(rutaImagen);
        // A missing path or a directory fails before any connection is opened.
        if (!imagen.isFile()) {
            Log.e("Upload", "No existe el archivo " + rutaImagen);
            return false;
        }
        String boundary = "----RevisionVehiculo" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(hosts + "/portal/mobile/upload.php").openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                campo(out, boundary, "patente", patente);
                campo(out, boundary, "empresa", empresa);
                // String.valueOf on a null Integer yields the text null.
                campo(out, boundary, "pais", String.valueOf(pais));
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + imagen.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(imagen)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Reached only after the try-with-resources has closed the output, which finishes
            // sending the body.
            int codigo = conn.getResponseCode();
            Log.e("Upload", "Respuesta " + codigo);
            // Any other status, even another 2xx code, counts as failure.
            return codigo == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes one text part: delimiter line, header, blank line, value, CRLF; for patente AB1234
     * the value line is AB1234 followed by \r\n.
     */
    private void campo(DataOutputStream out, String boundary, String nombre, String valor) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nombre + "\"\r\n\r\n"
                + valor + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
