package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevan.say.ui.interfaces.SayUIInterface;

/**
 * Base of the SayUI screens: a controller that holds its view in rootView, which the host app shows,
 * and the styling helpers the screens share.
 */
public abstract class SayUIViewController {
    public ViewGroup rootView;
    public int blackColor = Color.BLACK;
    public int whiteColor = Color.WHITE;

    public SayUIViewController(Context context) {
    }

    public SayUIViewController(Context context, AttributeSet attrs) {
        this(context);
    }

    /**
     * Gives the view a background filled with fillColor and bordered strokeWidth pixels wide in
     * strokeColor.
     */
    public void setGradientColorsWithStroke(View view, int strokeWidth, int strokeColor, int fillColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setStroke(strokeWidth, strokeColor);
        view.setBackground(background);
    }

    /**
     * Gives the view a top to bottom gradient from startColor to endColor over a shadow that shows
     * below it.
     */
    public void setGradientColorsWithShadow(View view, int startColor, int endColor) {
        int shadowHeight = getDpInPx(view.getContext(), 3);
        GradientDrawable shadow = new GradientDrawable();
        shadow.setColor(0x40000000);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor});
        LayerDrawable background = new LayerDrawable(new GradientDrawable[]{shadow, gradient});
        background.setLayerInset(0, 0, shadowHeight, 0, 0);
        background.setLayerInset(1, 0, 0, 0, shadowHeight);
        view.setBackground(background);
    }

    /* The code names no font file, so the screens use the system's sans-serif typeface. */
    public Typeface getTypeFace(Context context) {
        return Typeface.SANS_SERIF;
    }

    public void setCustomFontForView(Context context, TextView textView) {
        textView.setTypeface(getTypeFace(context));
    }

    /* The text cursor is drawn as a 2 dp wide bar in the given colour. */
    public void setCursorColor(EditText editText, int color) {
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        cursor.setSize(getDpInPx(editText.getContext(), 2), 0);
        editText.setTextCursorDrawable(cursor);
    }

    public int getDpInPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public abstract SayUIInterface getModel();

    /* Called by the host when the screen shows. */
    public void viewDidAppear() {
    }

    /* Called by the host before the screen goes. */
    public void viewWillDisappear() {
    }
}
