package com.ixdelin.revisionvehiculo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuración de la aplicación (HOSTS, EMPRESA) guardada como líneas KEY=value en cache.ini,
 * en el directorio Download de los archivos externos de la aplicación (MainActivity.DIRECTORIO).
 */
public class Config {
    private final Map<String, String> valores = new LinkedHashMap<>();

    // MainActivity.DIRECTORIO es getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    private static File archivo() {
        return new File(MainActivity.DIRECTORIO, "cache.ini");
    }

    /** Lee el archivo; si no existe, todas las claves quedan en null. */
    public void load() {
        File file = archivo();
        if (!file.exists()) {
            return;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                int igual = linea.indexOf('=');
                if (igual > 0) {
                    valores.put(linea.substring(0, igual).trim(), linea.substring(igual + 1).trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String get(String clave) {
        return valores.get(clave);
    }

    public void set(String clave, String valor) {
        valores.put(clave, valor);
    }

    /** Escribe exactamente las claves asignadas, reemplazando el archivo. */
    public void store() {
        File file = archivo();
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> e : valores.entrySet()) {
                w.write(e.getKey() + "=" + e.getValue() + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
