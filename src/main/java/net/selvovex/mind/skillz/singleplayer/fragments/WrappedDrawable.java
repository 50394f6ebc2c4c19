/*
 * Forwards sizing, opacity and paint settings to an optional wrapped Drawable, guarding every call
 * against a null wrapped instance.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class WrappedDrawable extends Drawable {
    private Drawable wrapped;

    public WrappedDrawable(Drawable wrapped) {
        this.wrapped = wrapped;
    }

    public Drawable getWrapped() {
        return wrapped;
    }


    @Override public int getIntrinsicHeight() {
        // When nothing is wrapped this returns -1, the Drawable convention for having no intrinsic
        // size; getIntrinsicWidth does the same.
        return wrapped != null ? wrapped.getIntrinsicHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        return wrapped != null ? wrapped.getIntrinsicWidth() : -1;
    }

    @Override public int getOpacity() {
        // With no wrapped Drawable, opacity is reported as TRANSPARENT.
        return wrapped != null ? wrapped.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override public void draw(Canvas canvas) {

    }

    @Override public void setAlpha(int alpha) {
        // The alpha, colour filter, dither and bitmap filtering setters only pass values through
        // and keep no state of their own.
        if (wrapped != null) wrapped.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter cf) {
        if (wrapped != null) wrapped.setColorFilter(cf);
    }

    @Override public void setDither(boolean dither) {
        if (wrapped != null) wrapped.setDither(dither);
    }

    @Override public void setFilterBitmap(boolean filter) {
        if (wrapped != null) wrapped.setFilterBitmap(filter);
    }
}
