/*
 * Opens the paper order form with no channel rows, keeping the base defaults.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;

/**
 * 手工录入(其他渠道): the paper order form as it is.
 */
public class PaperAiOrderCustomerInfoInputOfOtherChannelActivity extends BasePaperAiOrderCustomerInfoInputActivity {

    public static void startActivity(Context context) {
        // NEW_TASK lets it start from a context that is not an activity.
        context.startActivity(new Intent(context, PaperAiOrderCustomerInfoInputOfOtherChannelActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
