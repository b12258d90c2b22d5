/*
 * Builds a date picker styled as a dialog, with year, month and day wheels only, and returns it
 * without showing it. The range runs from 1 January 1900 to the moment of the call, and 1 January
 * 2000 is preselected. The title is empty and coloured the same white as its background. As with
 * the options picker, a dialog-backed result is sized to the full screen width and anchored at the
 * bottom with a slide animation.
 */
package com.galravo.app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.galravo.base.util.StDeviceInfoUtil;
import com.galravo.base.util.StScreenUtil;
import com.galravo.zxbc.R;

import java.util.Calendar;

/**
 * Description: 所有时间信息框的工厂类
 */

public class TimePickerViewFactory {


    /**
     * 获得dailog类型的时间选择弹出框
     *
     * @param context                  activity
     * @param onTimeSelectListener 时间选择后的监听
     * @return 时间选择
     */
    public static TimePickerView createTimePickerViewDialog(Context context, OnTimeSelectListener onTimeSelectListener) {
        //时间选择器


        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, so (1900, 0, 1) means 1 January 1900. The hour, minute
        // and second keep the current time of day, because this set call leaves them untouched.
        startDate.set(1900, 0, 1);
        // The range ends at the current moment, so future dates cannot be chosen.
        Calendar endDate = Calendar.getInstance();
        Calendar selectDate = Calendar.getInstance();
        // The default selection, 1 January 2000, lies inside the range.
        selectDate.set(2000, 0, 1);

        // The boolean array switches on only the year, month and day wheels. Content text size is
        // 7 dp converted to pixels by the device helper. isAlphaGradient fades the rows away from
        // the centre.
        TimePickerView pvTime = new TimePickerBuilder(context, onTimeSelectListener)
                .setType(new boolean[]{true, true, true, false, false, false})//分别对应年月日时分秒，默认全部显示
                .setContentTextSize( StDeviceInfoUtil.dip2px(context,7.0f))
                .setDividerColor(context.getResources().getColor(R.color.color16))//设置分割线的颜色
                .setBgColor(context.getResources().getColor(com.galreza.cv.R.color.white))
                .setTitleBgColor(context.getResources().getColor(com.galreza.cv.R.color.white))
                .setTitleText("")
                .setTitleColor(context.getResources().getColor(com.galreza.cv.R.color.white))
                .setCancelText("取 消")//取消按钮文字
                .setCancelColor(context.getResources().getColor(R.color.color5))
                .setSubmitText("确 定")//确认按钮文字
                .setSubmitColor(context.getResources().getColor(R.color.color5))
                .setTextColorCenter(context.getResources().getColor(R.color.color4))//设置选中项文字颜色
                .isDialog(true)//是否显示为对话框样式
                .setItemVisibleCount(5)//Option item
                .setOutSideCancelable(false)//点击外部dismiss default true
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .setRangDate(startDate, endDate)
                .setDate(selectDate)
                .build();


        // Only a dialog-backed picker gets the bottom-sheet layout below.
        Dialog dialog = pvTime.getDialog();

        if (dialog != null) {
            int screenWidth = StScreenUtil.getScreenWidth(context);

            // Full screen width in pixels, with the height wrapping the wheels and bottom gravity.
            // The zero margins make it span edge to edge.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);
            // Animation and gravity are set only when the dialog has a window.
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }

        return pvTime;

    }

}
