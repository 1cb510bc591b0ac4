/*
 * Tests the options menu of MainActivity: the about dialog with the build version, logout with and
 * without a reachable server, and that each page option loads its own javascript: URL into the
 * WebView, with guardar refused once the server stops.
 */
package com.ixdelin.revisionvehiculo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** About, logout and portal navigation, from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule public Dispositivo dispositivo = new Dispositivo();

    /**
     * Feeds a fake item carrying only an id straight to the handler, with no inflated menu.
     */
    private static void menu(MainActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void acercaDeMuestraLaVersion() throws Exception {
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        menu(Dispositivo.iniciar(), R.id.action_acerca_de);
        // Version name and code come from BuildConfig, so the expected text matches whatever build
        // runs the test.
        assertTrue(Dispositivo.dialogo().startsWith("Sistema de Revisión de Servicios, Versión "
                + BuildConfig.VERSION_NAME + " " + BuildConfig.VERSION_CODE + "\n"));
    }

    @Test
    public void logoutSinYConServidorYHostDesconocido() throws Exception {
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        MainActivity activity = Dispositivo.iniciar();
        // Clears start-up toasts so the next check reflects the logout.
        ShadowToast.reset();
        menu(activity, R.id.action_logout);
        assertEquals("Sin Configuración", ShadowToast.getTextOfLatestToast());
        // Without a server nothing is loaded into the page.
        assertNull(Dispositivo.url(activity));

        // the server answers /portal/: the page reloads and the app stays open to log out
        dispositivo.servidor();
        menu(activity, R.id.action_logout);
        // With the server up, the page is reloaded by a script after a 1000 ms delay.
        assertEquals("javascript:setTimeout('history.go(0);',1000);", Dispositivo.url(activity));
    }

    @Test
    public void cadaOpcionCargaSuLlamadaJavascript() throws Exception {
        Dispositivo.cacheIni("HOSTS=" + Dispositivo.HOST, "EMPRESA=1");
        dispositivo.servidor();
        MainActivity activity = Dispositivo.iniciar();
        // Pairs of menu id and the URL it must load, checked in order; the last pair is
        // action_revision_vehiculo.
        Object[][] opciones = {
            {R.id.action_limpiar, "javascript:limpiar();"},
            {R.id.action_guardar, "javascript:guardar();"},
            {R.id.action_refrescar, "javascript:buscar_patente();"},
            {R.id.action_inicio, "javascript:$.mobile.changePage('#page1');esconde_slide();"},
            {R.id.action_fotos, "javascript:$.mobile.changePage('#fotos');"},
            {R.id.action_chequeo, "javascript:$.mobile.changePage('#barra-herramientas');"},
            {R.id.action_historial, "javascript:$.mobile.changePage('#historial');"},
            {R.id.action_camara, "javascript:sacar_foto();"},
            {R.id.action_seccion, "javascript:$.mobile.changePage('#barra-seccion');"},
            {R.id.action_changepwd, "javascript:$.mobile.changePage('#barra-changepwd');"},
            {R.id.action_fallas, "javascript:$.mobile.changePage('#formularios');"},
            {R.id.action_cambiar_pagina, "javascript:cambiar_pagina();"},
            {R.id.action_revision_vehiculo, "javascript:esconde_slide();$.mobile.changePage('#revision_vehiculo');buscar_horarios();"},
        };
        for (Object[] opcion : opciones) {
            menu(activity, (Integer) opcion[0]);
            assertEquals(opcion[1], Dispositivo.url(activity));
        }

        // guardar only while the server answers
        dispositivo.pararServidor();
        menu(activity, R.id.action_guardar);
        // The last loaded URL is still the one from the final option above, so guardar loaded
        // nothing and the dialog appeared instead.
        assertEquals(opciones[12][1], Dispositivo.url(activity));
        assertTrue(Dispositivo.dialogo().startsWith("Se ha perdido la conexión a http://127.0.0.1"));
    }
}
