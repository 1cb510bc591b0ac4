package com.ixdelin.revisionvehiculo;

import android.app.Activity;

/**
 * Mensajes propios de la actividad. MainActivity solo la construye.
 */
public class CustomMensaje {
    Activity activity;

    CustomMensaje(Activity myActivity) {
        activity = myActivity;
    }
}
