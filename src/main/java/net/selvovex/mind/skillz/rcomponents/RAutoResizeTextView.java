/*
 * Text view that turns on uniform auto-sizing when it is built.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * TextView whose text shrinks to fit its bounds.
 */
public class RAutoResizeTextView extends AppCompatTextView {

    public RAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the library's default minimum, maximum and step sizes, so the text size only
        // changes inside that range.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
