/*
 * Checkbox preference that doubles as a long-click listener: its handler reports every long press
 * as consumed and does nothing else, and all four constructors just forward to the framework
 * constructors.
 */
package com.sylevel.bmmaps.classes;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreferenceLongClick extends CheckBoxPreference
        implements View.OnLongClickListener {

    public CheckBoxPreferenceLongClick(Context context) {
        super(context);
    }

    public CheckBoxPreferenceLongClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceLongClick(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument framework constructor exists only from API 21, so this one may only be
     * called on Lollipop or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckBoxPreferenceLongClick(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A long click on the row is taken here, so it goes no further.
     */
    @Override
    public boolean onLongClick(View view) {
        return true;
    }
}
