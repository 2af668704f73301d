/*
 * Draws the view's bitmap as a circle. onDraw falls back to plain ImageView drawing for non-bitmap
 * drawables, draws nothing when the content box or the bitmap is empty, and otherwise fills one
 * circle with a BitmapShader. The shader is built once per bitmap and kept in fields across draws.
 * Its matrix is worked out again on every draw from the current size and padding.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap as a circle filling the smaller side of the view, cropped to the
 * centre. Drawables that are not bitmaps are drawn as a plain ImageView would.
 */
public class CustomRoundImageView extends ImageView
{
    /**
     * Anti-aliasing smooths the circle's edge. The shader set on this paint supplies the pixels.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix shaderMatrix = new Matrix();
    /**
     * The bitmap the current bitmapShader was made from. A new shader is built only when
     * getDrawable yields a different Bitmap object.
     */
    private Bitmap shaderBitmap;
    private BitmapShader bitmapShader;

    public CustomRoundImageView(Context context)
    {
        super(context);
    }

    public CustomRoundImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomRoundImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Drawing nothing here also keeps the scale below from dividing by a zero bitmap side.
        if (contentWidth <= 0 || contentHeight <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }

        // Compared by identity, so a new drawable wrapping the same Bitmap object keeps the old
        // shader.
        if (bitmap != shaderBitmap) {
            shaderBitmap = bitmap;
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(bitmapShader);
        }

        // The circle fits the smaller side. For example, a 200x100 content box gives diameter 100,
        // centred at (padLeft+100, padTop+50).
        float diameter = Math.min(contentWidth, contentHeight);
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;

        // Scales the bitmap so its shorter side covers the circle, then centres it on the circle.
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        // With a 400x300 bitmap in that box, scale is 100/300, about 0.33, giving a 133x100 image.
        // It is moved left by about 66.7 from centerX and up by 50 from centerY, so its middle
        // falls on the circle.
        shaderMatrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);
        // The matrix is set on every draw, so changes of size or padding take effect without
        // rebuilding the shader.
        bitmapShader.setLocalMatrix(shaderMatrix);

        canvas.drawCircle(centerX, centerY, diameter / 2f, paint);
    }
}
