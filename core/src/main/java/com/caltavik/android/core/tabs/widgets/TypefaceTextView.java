package com.caltavik.android.core.tabs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.caltavik.android.core.tabs.R;

/**
 * A TextView whose typeface attribute names a font file in the assets, e.g.
 * app:typeface="fonts/Title.ttf". Without the attribute it keeps the default typeface.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        String typeface = a.getString(R.styleable.TypefaceTextView_typeface);
        a.recycle();
        if (typeface != null && !isInEditMode()) {
            setTypeface(Typeface.createFromAsset(context.getAssets(), typeface));
        }
    }
}
