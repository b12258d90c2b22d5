/*
 * Shows the given text in one colour, or, when the text is null or empty, a fixed prompt in a
 * second colour, so filled and unfilled fields look different.
 */
package com.galravo.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.galravo.zxbc.R;

/**
 * Description: 自定义更新 颜色 的TextView
 */

public class ColorfulTextView extends AppCompatTextView {

    public ColorfulTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    public void setContent(CharSequence contentStr) {
        // TextUtils.isEmpty treats null and zero-length text alike, so both take the prompt
        // branch.
        if (!TextUtils.isEmpty(contentStr)) {
            setText(contentStr);
            setTextColor(getResources().getColor(R.color.color5));
        } else {
            setText("请选择");
            setTextColor(getResources().getColor(R.color.color6));
        }
    }


}
