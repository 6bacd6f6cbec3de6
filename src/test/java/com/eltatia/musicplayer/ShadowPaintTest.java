/*
 * Checks that ShadowPaint derives its key, ambient and spot colours from one base colour by
 * keeping its RGB and giving each tint a fixed alpha: 68, 20 and 0. The key paint's colour must
 * follow the key colour.
 */
package com.eltatia.musicplayer;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.drawing.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
public class ShadowPaintTest {
    @Test
    public void tintsDeriveFromTheBaseColourAndColourTheKeyPaint() {
        ShadowPaint paint = new ShadowPaint();
        // Before any base colour is set, the key paint is black at alpha 68.
        assertEquals(Color.argb(68, 0, 0, 0), paint.keyPaint.getColor());

        // Setting red 200, green 10, blue 30 keeps those values in all three tints and changes
        // only their alpha.
        paint.setBaseColor(Color.rgb(200, 10, 30));
        assertEquals(Color.argb(68, 200, 10, 30), paint.keyColor);
        assertEquals(Color.argb(20, 200, 10, 30), paint.ambientColor);
        assertEquals(Color.argb(0, 200, 10, 30), paint.spotColor);
        assertEquals(paint.keyColor, paint.keyPaint.getColor());
    }
}
