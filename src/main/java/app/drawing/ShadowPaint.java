/*
 * Holds a path, paints and three shadow colours derived from one base colour by alpha; the
 * constructor starts from black, makes shadowPaint transparent and builds a dithered fill paint
 * plus a copy of it.
 */
package app.drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public class ShadowPaint {
    public final Path shadowPath = new Path();
    public static final int[] threeColors = new int[3];
    public static final float[] threeStops = new float[] {0f, 0.5f, 1f};
    public static final int[] fourColors = new int[4];
    public static final float[] fourStops = new float[] {0f, 0f, 0.5f, 1f};

    public final Paint blurPaint;
    public final Paint fillPaint;
    public Paint shadowPaint = new Paint();

    public int keyColor;
    public int ambientColor;
    public int spotColor;
    public final Paint keyPaint = new Paint();

    public ShadowPaint() {
        setBaseColor(Color.BLACK);
        shadowPaint.setColor(Color.TRANSPARENT);

        blurPaint = new Paint(Paint.DITHER_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint(blurPaint);
    }

    public void setBaseColor(int color) {
        // Alpha 68 of 255 is about 27% and 20 about 8%; black gives key 0x44000000 and ambient
        // 0x14000000, while spot is fully transparent.
        keyColor = ColorUtils.setAlphaComponent(color, 68);
        ambientColor = ColorUtils.setAlphaComponent(color, 20);
        spotColor = ColorUtils.setAlphaComponent(color, 0);

        keyPaint.setColor(keyColor);
    }
}
