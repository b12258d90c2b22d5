/*
 * Adds one required picked row, the risk tolerance assessment result, at the end of the paper
 * order form, and writes it into the extra section on submit.
 */
package com.galravo.app.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.galravo.sdk.business.constant.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手工录入(银行渠道, agent channel "PD"): the paper order form with the customer's risk tolerance
 * assessment result in the extra information.
 */
public class PaperAiOrderCustomerInfoInputOfBankChannelActivity extends BasePaperAiOrderCustomerInfoInputActivity {
    /**
     * Serves both as the row's label and as its key in the extra section.
     */
    private static final String RISK_TOLERANCE = "风险承受能力评估结果";

    private TextView tvRiskTolerance;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PaperAiOrderCustomerInfoInputOfBankChannelActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void addChannelItems() {
        tvRiskTolerance = addOptionsItem(RISK_TOLERANCE, Constant.getRiskToleranceAssessmentResultsList());
    }

    @Override
    protected boolean putChannelInfo(JSONObject extraInfo) throws JSONException {
        // A missing pick shows require's toast and returns false, so readForm builds no form.
        String riskTolerance = require(RISK_TOLERANCE, tvRiskTolerance);
        if (riskTolerance == null) {
            return false;
        }
        extraInfo.put(RISK_TOLERANCE, riskTolerance);
        return true;
    }
}
