/*
 * A slider preference that stores its position as an int under its key. onSetInitialValue loads
 * the stored int, or writes the declared default when there is none. onBindView pushes value and
 * maxValue into the slider each time the row is bound and only then starts listening, so each
 * later move is persisted at once. The layer constructor adds an icon and a checkbox whose state
 * goes to the shared preferences under a key of its own.
 */
package com.fennovio.summerdreamslwp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

/**
 * Slider preference stored as an int under its key. From XML it is a plain slider (the volume
 * percentage); for a sprite layer it also shows the layer's picture and an on/off box stored as
 * "seekBarEnabled" + layer, both read by the engine.
 */
public class SeekBarPref extends Preference implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {

    // The engine's count when nothing is stored.
    private int value = 10;
    /**
     * Upper end of the slider. The layer constructor lowers it to 50, and setMaxValue can change
     * it before the row is bound.
     */
    private int maxValue = 100;
    /**
     * Key of the on/off box. It stays null for the XML form, which hides the box.
     */
    private String enabledKey;

    public SeekBarPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.seekbar_pref);
    }

    public SeekBarPref(Context context, Bitmap picture, int layer) {
        super(context);
        setLayoutResource(R.layout.seekbar_pref);
        setIcon(new BitmapDrawable(context.getResources(), picture));
        enabledKey = "seekBarEnabled" + layer;
        maxValue = 50;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the XML declares no usable default, the fallback is the current value, 10.
        return a.getInt(index, value);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When nothing is restored, the default is written at once, so readers of the key see it
        // before the slider is ever moved.
        value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restoreValue) {
            persistInt(value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(R.id.seekbar_value);
        // The listener is removed first, so that setting max and progress on a recycled row does
        // not persist anything.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);

        CheckBox enabled = view.findViewById(R.id.seekbar_enabled);
        enabled.setOnCheckedChangeListener(null);
        if (enabledKey == null) {
            enabled.setVisibility(View.GONE);
        } else {
            enabled.setVisibility(View.VISIBLE);
            // A flag that was never stored reads as true, so a layer counts as on until its box is
            // first cleared.
            enabled.setChecked(getSharedPreferences().getBoolean(enabledKey, true));
            enabled.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change after binding is persisted immediately, whether it came from the user or
        // from code.
        value = progress;
        persistInt(value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        getSharedPreferences().edit().putBoolean(enabledKey, isChecked).apply();
    }
}
