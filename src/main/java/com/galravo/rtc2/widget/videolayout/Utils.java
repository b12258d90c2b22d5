/*
 * Builds three equal-height layout params stacked vertically for a preview column.
 */
package com.galravo.rtc2.widget.videolayout;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class Utils {

    /**
     * 初始化视角view位置
     * @param context
     * @param width
     * @param itemHeight
     * @param itemWidth
     * @return
     */
    public static ArrayList<RelativeLayout.LayoutParams> initFloatParamList(Context context, int width, int itemHeight,
                                                                            int itemWidth) {
        // Each row is itemHeight / 3 tall and itemWidth wide; itemHeight 600 gives rows at top
        // margins 0, 200 and 400.
        int heightPx = itemHeight / 3;
        ArrayList<RelativeLayout.LayoutParams> paramList = new ArrayList<>();
        // 生成纵向排列的预览布局
        for (int i = 0; i < 3; i++) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(itemWidth, heightPx);
            param.topMargin = i * heightPx;
            paramList.add(param);
        }
        return paramList;
    }
}
