/*
 * Tests start-up: how MainActivity creates or completes cache.ini, and what its connection check
 * shows when there is no network, no server, a server that never accepts, or a portal server that
 * answers.
 */
package com.ixdelin.revisionvehiculo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start: cache.ini and the connection check. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Rule public Dispositivo dispositivo = new Dispositivo();

    private List<String> lineas(File ini) throws Exception {
        return Files.readAllLines(ini.toPath());
    }

    @Test
    public void primerInicioSinRedCreaCacheIni() throws Exception {
        // No lines are given, so no file exists before start.
        File ini = Dispositivo.cacheIni();
        Dispositivo.sinRed();
        Dispositivo.iniciar();
        // The file is created with default values even though the network is down.
        assertEquals(Arrays.asList("HOSTS=http://192.168.9.166", "EMPRESA=1"), lineas(ini));
        assertTrue(Dispositivo.dialogo().startsWith("Se ha perdido la conexión a Internet"));
    }

    @Test
    public void inicioConectadoCargaElHostGuardado() throws Exception {
        File ini = Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST);
        dispositivo.servidor();
        MainActivity activity = Dispositivo.iniciar();
        assertEquals("Revisión de vehículo", activity.getTitle().toString());
        assertTrue(Dispositivo.web(activity).getSettings().getJavaScriptEnabled());
        assertNotNull(Dispositivo.puente(activity));
        assertEquals("Sin Configuración", ShadowToast.getTextOfLatestToast());
        // no EMPRESA in the file: it is added beside the host
        assertEquals(Arrays.asList("HOSTS=" + Dispositivo.HOST, "EMPRESA=1"), lineas(ini));
        // A server that answers leaves no lost-connection dialog.
        assertNull(Dispositivo.dialogo());
    }

    @Test
    public void servidorCaidoMuestraDialogo() throws Exception {
        // Nothing listens on port 80, so the dialog names the host and the bridge is never
        // registered.
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        MainActivity activity = Dispositivo.iniciar();
        assertEquals("Se ha perdido la conexión a http://127.0.0.1\n\n¿Salir del sistema?", Dispositivo.dialogo());
        assertNull(Dispositivo.puente(activity));

        // a server whose queue is full drops new connections: the check gives up after 10 s
        List<Socket> cola = new ArrayList<>();
        // Backlog 1 and no accept call, so pending connections pile up until new ones time out.
        try (ServerSocket lleno = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            try {
                // Fills the queue; the first 500 ms connect timeout ends the loop early.
                for (int i = 0; i < 10; i++) {
                    cola.add(new Socket());
                    cola.get(i).connect(lleno.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException colaLlena) {
            }
            // Forgets the first dialog so the next check reads the one from this start.
            ShadowAlertDialog.reset();
            long inicio = System.nanoTime();
            Dispositivo.iniciar();
            // Start-up must finish within 30 s (30_000_000_000 ns) despite the stalled server.
            assertTrue(System.nanoTime() - inicio < 30_000_000_000L);
            assertTrue(Dispositivo.dialogo().startsWith("Se ha perdido la conexión a http://127.0.0.1"));
        } finally {
            // Queued client sockets are closed after the server socket.
            for (Socket s : cola) s.close();
        }
    }
}
