package com.galravo.app.activity;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.zxbc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Base of the order detail screens. An order's information is a JSON object of section title →
 * {label: value}; each section shows as a title and its rows. Rows the screen adds itself go in a
 * second container below, and the submit button sends them.
 */
public abstract class BaseAiOrderDetailActivity extends BaseActivity {
    protected View detailView;
    protected View submitView;
    private ViewGroup llInfo;
    private ViewGroup llExtra;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_order_detail;
    }

    @Override
    protected void bindViews() {
        detailView = findViewById(R.id.ll_detail);
        submitView = findViewById(R.id.btn_submit);
        llInfo = findViewById(R.id.ll_info);
        llExtra = findViewById(R.id.ll_extra);
    }

    @Override
    protected void initViews() {
        initTitleBar();
        initExtra();
    }

    @Override
    protected void bindListeners() {
        submitView.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                submit();
            }
        });
    }

    /**
     * Reads what the screen was started with.
     */
    protected void initExtra() {
    }

    protected void submit() {
    }

    /**
     * Shows the order's information to be confirmed, with the submit button.
     */
    protected void showOrderInfo(String json) {
        showOrderDetail(json);
        submitView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the order's information, read only.
     */
    protected void showOrderDetail(String json) {
        llInfo.removeAllViews();
        try {
            JSONObject sections = new JSONObject(json);
            Iterator<String> titles = sections.keys();
            while (titles.hasNext()) {
                String title = titles.next();
                addSectionTitle(llInfo, title);
                JSONObject section = sections.optJSONObject(title);
                if (section == null) {
                    continue;
                }
                Iterator<String> labels = section.keys();
                while (labels.hasNext()) {
                    String label = labels.next();
                    addItem(llInfo, label, section.optString(label), false);
                }
            }
            detailView.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            CLog.e(e.getMessage());
        }
    }

    protected void addSectionTitle(String title) {
        addSectionTitle(llExtra, title);
    }

    /**
     * Adds a row below the order's information; an editable row is marked required with a red
     * star.
     */
    protected EditText addEditItem(String label, String value, boolean editable) {
        return addItem(llExtra, label, value, editable);
    }

    private void addSectionTitle(ViewGroup container, String title) {
        TextView titleView = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.listitem_order_detail_section, container, false);
        titleView.setText(title);
        container.addView(titleView);
    }

    private EditText addItem(ViewGroup container, String label, String value, boolean editable) {
        View item = LayoutInflater.from(this).inflate(R.layout.listitem_order_detail_item, container, false);
        TextView labelView = item.findViewById(R.id.tv_label);
        EditText valueView = item.findViewById(R.id.et_value);
        if (editable) {
            SpannableString text = new SpannableString("*" + label);
            text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color0)), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labelView.setText(text);
        } else {
            labelView.setText(label);
        }
        valueView.setText(value);
        valueView.setEnabled(editable);
        container.addView(item);
        return valueView;
    }
}
