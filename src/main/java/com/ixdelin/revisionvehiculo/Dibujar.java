/*
 * Records finger strokes as paths and repaints every kept stroke onto a white backing bitmap after
 * each touch or undo, so the bitmap shows exactly the strokes still in the list. init must run
 * first: until it does, touches are refused and save returns null. onDraw only copies that bitmap
 * to the screen.
 */
package com.ixdelin.revisionvehiculo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vista donde se dibuja la firma con el dedo. Cada trazo se guarda para poder deshacerlo.
 */
public class Dibujar extends View {
    /**
     * Strokes in drawing order; undo drops from the end, and redibujar replays them all.
     */
    private final List<Path> trazos = new ArrayList<>();
    private final Paint lapiz = new Paint();
    private Bitmap bitmap;
    private Canvas lienzo;
    /**
     * Stroke being drawn between ACTION_DOWN and ACTION_UP; null otherwise, which makes stray MOVE
     * or UP events be ignored.
     */
    private Path actual;

    public Dibujar(Context context, AttributeSet attrs) {
        super(context, attrs);
        lapiz.setColor(Color.rgb(20, 20, 60));
        lapiz.setAntiAlias(true);
        lapiz.setStyle(Paint.Style.STROKE);
        lapiz.setStrokeJoin(Paint.Join.ROUND);
        lapiz.setStrokeCap(Paint.Cap.ROUND);
        lapiz.setStrokeWidth(6f);
    }

    /** Crea el bitmap blanco del tamaño de la vista. */
    public void init(int height, int width) {
        // Arguments arrive as height then width, but createBitmap takes width first, so callers
        // must keep that order.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        lienzo = new Canvas(bitmap);
        redibujar();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before init means the view does not take the gesture.
        if (lienzo == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actual = new Path();
                actual.moveTo(x, y);
                trazos.add(actual);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (actual == null) {
                    return false;
                }
                actual.lineTo(x, y);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    actual = null;
                }
                break;
            default:
                return false;
        }
        redibujar();
        return true;
    }

    /** Quita el último trazo. */
    public void undo() {
        if (!trazos.isEmpty()) {
            trazos.remove(trazos.size() - 1);
            // Drops the reference so further points of a gesture in progress cannot be added to a
            // removed path.
            actual = null;
            redibujar();
        }
    }

    /** Devuelve el bitmap con los trazos dibujados. */
    public Bitmap save() {
        // The live bitmap itself is returned, so later strokes or an undo change what a caller
        // holds.
        return bitmap;
    }

    private void redibujar() {
        lienzo.drawColor(Color.WHITE);
        for (Path trazo : trazos) {
            lienzo.drawPath(trazo, lapiz);
        }
        invalidate();
    }
}
