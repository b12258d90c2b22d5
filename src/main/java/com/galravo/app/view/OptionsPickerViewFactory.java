/*
 * Builds a string options picker styled as a dialog and returns it without showing it. The builder
 * chain sets the colours, the button labels, five visible rows, the first item preselected, and no
 * dismissal on outside taps. If the library produced a dialog, its content container is then sized
 * to the full screen width, and its window is pinned to the bottom with a slide animation. No
 * option lists are set here.
 */
package com.galravo.app.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.contrarywind.view.WheelView;
import com.galravo.base.util.StScreenUtil;
import com.galravo.zxbc.R;

/**
 * Description: 选项选择框的工厂类
 */

public class OptionsPickerViewFactory {



    /**
     * 获得dialog类型的选项选择弹出框
     *
     * @param context                  context
     * @param onOptionsSelectListener 选项选择后的监听
     * @return 选项选择
     */
    public static OptionsPickerView<String> createOptionsPickerViewDialog
    (Context context, OnOptionsSelectListener onOptionsSelectListener) {
        // setOutSideColor with 0x00000000 makes the area outside the picker fully transparent. The
        // 2.0 line-spacing multiplier and the FILL divider type shape how the wheel rows look.
        OptionsPickerView<String> pvOptions = new OptionsPickerBuilder(context,  onOptionsSelectListener)
                .setDividerColor(context.getResources().getColor(R.color.color16))
                .setSelectOptions(0)//默认选中项
                .setBgColor(context.getResources().getColor(com.galreza.cv.R.color.white))
                .setTitleBgColor(context.getResources().getColor(com.galreza.cv.R.color.white))
                .setTitleText("")
                .setTitleColor(context.getResources().getColor(R.color.color5))
                .setCancelText("取 消")//取消按钮文字
                .setCancelColor(context.getResources().getColor(R.color.color5))
                .setSubmitText("确 定")//确认按钮文字
                .setSubmitColor(context.getResources().getColor(R.color.color5))
                .setTextColorCenter(context.getResources().getColor(R.color.color4))//设置选中项文字颜色
                .setItemVisibleCount(5)//Option item
                .isRestoreItem(true)
                .isCenterLabel(false)//是否只显示中间选中项的label文字
                .setOutSideCancelable(false)//点击外部dismiss default true
                .isDialog(true)//是否显示为对话框样式
                .setLineSpacingMultiplier(2.0f)
                .setDividerType(WheelView.DividerType.FILL)
                .setOutSideColor(0x00000000)
                .build();

        // The layout changes apply only when the picker is backed by a dialog. Otherwise the
        // picker is returned exactly as built.
        Dialog dialog = pvOptions.getDialog();
        if (dialog != null) {
            int screenWidth = StScreenUtil.getScreenWidth(context);

            // The width is the full screen width in pixels and the height wraps the wheels, with
            // bottom gravity. With zero side margins the sheet spans edge to edge.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pvOptions.getDialogContainerLayout().setLayoutParams(params);
            // The window may be null, so the animation and gravity are set only when it exists.
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }

        return pvOptions;
    }


}
