/*
 * A checkbox preference whose title wraps onto several lines instead of being cut to a single
 * line. All four constructors simply pass their arguments to CheckBoxPreference.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the superclass has bound the row. The null check covers layouts that have no
        // standard title view.
        TextView textView = (TextView)holder.findViewById(android.R.id.title);
        if (textView != null)
            textView.setSingleLine(false);
    }
}
