// Stand-in for the Android-PickerView library (com.contrarywind:Android-PickerView, not served
// here): the settings the builders collect for a picker.
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public final Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public OnTimeSelectListener timeSelectListener;

    public String titleText = "", cancelText = "取消", submitText = "确定";
    public int bgColor = Color.WHITE, titleBgColor = Color.WHITE, outSideColor = 0x60000000;
    public int titleColor = Color.BLACK, cancelColor = Color.BLUE, submitColor = Color.BLUE;
    public int textColorCenter = Color.BLACK;
    public boolean outSideCancelable = true, isDialog;

    /** Options: the column-1 index selected at first. */
    public int option1;

    /** Time: the range and the day selected at first. */
    public Calendar startDate, endDate, date;

    public PickerOptions(Context context) {
        this.context = context;
    }
}
