/*
 * Stores an int chosen with a NumberPicker. The minimum, maximum and wrap flag are read from the
 * preference's XML attributes. onSetInitialValue loads the stored or default value into
 * currentValue. onPrepareDialogBuilder builds a centred picker showing it. onDialogClosed saves
 * the picked value when the dialog is confirmed.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {
  private final int minValue, maxValue;
  private final boolean wrapSelector;
  private int currentValue;
  private NumberPicker picker;

  public NumberPickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    final TypedArray a = context.obtainStyledAttributes(attrs, pl.com.galnolix.android.androbonownik.R.styleable.NumberPickerPreference);
    // Positional indices into the NumberPickerPreference styleable array, so they depend on the
    // order of its attributes. When an attribute is absent, the defaults are minimum 0, maximum
    // 100 and no wrapping.
    this.minValue = a.getInt(1, 0);
    this.maxValue = a.getInt(0, 100);
    this.wrapSelector = a.getBoolean(3, false);
    a.recycle();
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // The picker is null if no dialog has been built yet. A cancelled dialog also leaves both the
    // field and the stored value unchanged.
    if (positiveResult && picker != null) {
      final int value = picker.getValue();
      // A change listener that returns false vetoes the value, so neither currentValue nor the
      // stored int changes.
      if (callChangeListener(value)) {
        currentValue = value;
        persistInt(value);
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getInteger(index, 0);
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    super.onPrepareDialogBuilder(builder);
    picker = new NumberPicker(getContext());
    picker.setMinValue(minValue);
    picker.setMaxValue(maxValue);
    // The value is set after the bounds, so the picker keeps it within the configured range.
    picker.setValue(currentValue);
    picker.setWrapSelectorWheel(wrapSelector);
    picker.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ));

    final LinearLayout layout = new LinearLayout(this.getContext());
    layout.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
    ));
    layout.setGravity(Gravity.CENTER);
    layout.addView(picker);

    builder.setView(layout);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    // A missing or non-integer default falls back to minValue. For example, with no default and a
    // minimum of 5, an unstored preference starts at 5.
    final int def = defaultValue instanceof Integer ? (Integer) defaultValue : minValue;
    currentValue = restorePersistedValue ? getPersistedInt(def) : def;
  }



}
