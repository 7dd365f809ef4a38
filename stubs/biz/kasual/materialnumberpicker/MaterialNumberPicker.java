// Stand-in for the MaterialNumberPicker library (not served), a platform NumberPicker; see the class comment.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import tw.com.telnotor.smartwatch.foxter.R;

/**
 * Stand-in for biz.kasual's MaterialNumberPicker (the library is not served): the platform
 * NumberPicker, with its range taken from the mnpMinValue and mnpMaxValue layout attributes. The
 * app calls only the inherited setFormatter, setValue and getValue.
 */
public class MaterialNumberPicker extends NumberPicker {
    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialNumberPicker);
        try {
            setMinValue(a.getInt(R.styleable.MaterialNumberPicker_mnpMinValue, 0));
            setMaxValue(a.getInt(R.styleable.MaterialNumberPicker_mnpMaxValue, 0));
        } finally {
            a.recycle();
        }
    }
}
