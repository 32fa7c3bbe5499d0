// Stand-in for the ColorPickerPreference library, which no package registry here serves: a small
// replacement written from this app's calls.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference that lets the user pick a colour as #RRGGBB (and its alpha on a slider when that
 * is enabled) and persists it as an int.
 */
public class ColorPickerPreference extends Preference {
    private boolean alphaSliderEnabled;
    private int defaultColor = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlphaSliderEnabled(boolean enabled) {
        alphaSliderEnabled = enabled;
    }

    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (defaultValue != null) {
            defaultColor = (Integer) defaultValue;
        }
        if (!restorePersistedValue) {
            persistInt(defaultColor);
        }
    }

    @Override
    protected void onClick() {
        // Opens a plain dialog with a hex field and, when enabled, an alpha slider, where the
        // library's preference opens its own colour-picker dialog with a drawn colour view.
        int current = getPersistedInt(defaultColor);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText hex = new EditText(getContext());
        hex.setText(String.format("#%06X", current & 0xFFFFFF));
        layout.addView(hex);
        final SeekBar alpha = new SeekBar(getContext());
        alpha.setMax(255);
        alpha.setProgress(Color.alpha(current));
        if (alphaSliderEnabled) {
            layout.addView(alpha);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int rgb = Color.parseColor(hex.getText().toString().trim()) & 0xFFFFFF;
                            int color = (alpha.getProgress() << 24) | rgb;
                            if (callChangeListener(color)) {
                                persistInt(color);
                            }
                        } catch (IllegalArgumentException e) {
                            hex.setError("Use #RRGGBB");
                        }
                    }
                })
                .show();
    }
}
