// Stand-in for the CircleTransform used with the round image view: a Picasso Transformation that
// crops the centre square of a bitmap, scales it to size x size px and cuts it to a circle inside a
// white ring borderWidth px wide.
package de.hdodenhof.circleimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
    private final int size;
    private final int borderWidth;
    private final String key;

    /**
     * @param size        diameter of the result in px
     * @param borderWidth width in px of the white ring round the picture; at most an eighth of size
     *                    is used, so the picture always keeps three quarters of the diameter
     * @param key         what the picture is (its address), for Picasso's cache key
     */
    public CircleTransform(int size, int borderWidth, String key) {
        this.size = Math.max(1, size);
        this.borderWidth = Math.max(0, Math.min(borderWidth, this.size / 8));
        this.key = key;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int edge = Math.min(source.getWidth(), source.getHeight());
        float scale = (float) size / edge;
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - edge) / 2f, -(source.getHeight() - edge) / 2f);
        matrix.postScale(scale, scale);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float center = size / 2f;
        Paint picture = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        picture.setShader(shader);
        canvas.drawCircle(center, center, center - borderWidth, picture);
        if (borderWidth > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(borderWidth);
            ring.setColor(Color.WHITE);
            canvas.drawCircle(center, center, center - borderWidth / 2f, ring);
        }
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "CircleTransform(size=" + size + ",border=" + borderWidth + ",key=" + key + ")";
    }
}
