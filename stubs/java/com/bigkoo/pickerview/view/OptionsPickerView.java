// Stand-in for the Android-PickerView library (com.contrarywind:Android-PickerView, not served
// here): up to three independent columns of options, one NumberPicker each; submit reports the
// chosen index of each column.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Column labels are String.valueOf of each item, so an item implementing the library's
 * IPickerViewData shows its toString rather than its getPickerViewText as the library's wheel
 * shows it.
 */
public class OptionsPickerView<T> extends BasePickerView {
    private final LinearLayout wheels;
    private final List<NumberPicker> columns = new ArrayList<>();

    public OptionsPickerView(PickerOptions options) {
        super(options);
        wheels = new LinearLayout(options.context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        setContent(wheels);
    }

    /** One column. */
    public void setPicker(List<T> options1Items) {
        setNPicker(options1Items, null, null);
    }

    /** Up to three columns that do not depend on each other; a null list is no column. */
    public void setNPicker(List<T> options1Items, List<T> options2Items, List<T> options3Items) {
        wheels.removeAllViews();
        columns.clear();
        for (List<T> items : Arrays.asList(options1Items, options2Items, options3Items)) {
            if (items == null || items.isEmpty()) {
                continue;
            }
            String[] labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = String.valueOf(items.get(i));
            }
            NumberPicker column = new NumberPicker(mPickerOptions.context);
            column.setMinValue(0);
            column.setMaxValue(labels.length - 1);
            column.setDisplayedValues(labels);
            column.setWrapSelectorWheel(false);
            column.setTextColor(mPickerOptions.textColorCenter);
            column.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            column.setTag("options" + (columns.size() + 1));
            columns.add(column);
            wheels.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (!columns.isEmpty()) {
            columns.get(0).setValue(Math.min(mPickerOptions.option1, columns.get(0).getMaxValue()));
        }
    }

    @Override
    protected void onSubmit(View submitView) {
        if (mPickerOptions.optionsSelectListener != null) {
            int[] chosen = new int[3];
            for (int i = 0; i < columns.size(); i++) {
                chosen[i] = columns.get(i).getValue();
            }
            mPickerOptions.optionsSelectListener.onOptionsSelect(chosen[0], chosen[1], chosen[2], submitView);
        }
    }
}
