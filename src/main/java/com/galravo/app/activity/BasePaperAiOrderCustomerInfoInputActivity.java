/*
 * Builds a paper order form in code, with every row marked required; on submit it reads the form
 * into JSON and asks the server to create a recording task. Rows are added through mContainer and
 * registered in the current section map. The applicant, insured and policy sections are then read
 * by walking mSections in form order, while the extra and channel rows, added with no current
 * section, are read one by one. Picked values live in mChoices and typed ones in the EditTexts;
 * valueOf reads both kinds, and require stops at the first empty row with a toast. Creation may
 * report an existing task, which the user overwrites or cancels, and success offers to start
 * recording at once.
 */
package com.galravo.app.activity;

import android.content.Intent;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.galravo.app.view.ColorfulTextView;
import com.galravo.app.view.OptionsPickerViewFactory;
import com.galravo.app.view.TimePickerViewFactory;
import com.galravo.base.business.listener.OnNonDoubleClickListener;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StDateUtil;
import com.galravo.base.util.StToastUtil;
import com.galravo.sdk.business.constant.Constant;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.paper.PaperOrderExtraInfo;
import com.galravo.sdk.business.helper.AiOrderCoverOrCancelCreateHelper;
import com.galravo.sdk.business.helper.PaperAiOrderCreateHelper;
import com.galravo.sdk.business.listener.IAiOrderCoverOrCancelCreateListener;
import com.galravo.sdk.business.listener.IPaperAiOrderCreateListener;
import com.galravo.sdk.util.AiOrderFileManager;
import com.galravo.zxbc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 纸质保单手工录入. The customer, insured, policy and extra information of a paper order, typed or
 * picked, every item required; submit creates the task waiting to be recorded, as a scanned order
 * is created. The order goes to the server as section title → {label: value}. The channel screens
 * add their own extra items.
 */
public abstract class BasePaperAiOrderCustomerInfoInputActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell the profession and product screens' results
     * apart.
     */
    private static final int REQUEST_CODE_PROFESSION_SELECT = 1;
    private static final int REQUEST_CODE_PRODUCT_SELECT = 2;
    /**
     * The section titles are also the keys of the order JSON sent to the server.
     */
    private static final String SECTION_APPLICANT = "投保人信息", SECTION_INSURED = "被保人信息",
            SECTION_POLICY = "保单信息", SECTION_EXTRA = "补充信息";
    /** The relation that makes the insured the applicant: the insured's items are then not asked. */
    private static final String SELF = "本人";

    private ViewGroup llForm;
    private LinearLayout llInsured;
    /** Where addInputItem and the other add methods put the next item. */
    private ViewGroup mContainer;
    /** The customer, insured and policy items by section title → label, in form order. */
    private final Map<String, Map<String, TextView>> mSections = new LinkedHashMap<>();
    /**
     * The section addItem registers rows in; it is null while the extra and channel rows are
     * added, so those rows stay out of mSections.
     */
    private Map<String, TextView> mSection;
    /** What was picked for each picked item. */
    private final Map<TextView, String> mChoices = new HashMap<>();

    /**
     * tvRelation is compared by identity in choose and readForm, so it must stay the view that
     * addOptionsItem returned.
     */
    private TextView tvRelation, tvProfession, tvProduct;
    /**
     * Set from the product screen's result along with the product name, and sent as extra policy
     * values, not shown as rows.
     */
    private String productCode, productTypeName;
    /**
     * The extra rows are held in fields because readForm reads them outside mSections.
     */
    private EditText etAddress;
    private TextView tvHasRelatedInsurance, tvInsureOneself;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paper_ai_order_customer_info_input;
    }

    @Override
    protected void bindViews() {
        llForm = findViewById(R.id.ll_form);
    }

    @Override
    protected void initViews() {
        initTitleBar();
        showTitleLeft();
        setTitleText("手工录入");

        // Rows go straight into the form until the insured section switches the container.
        mContainer = llForm;
        addSection(SECTION_APPLICANT);
        addInputItem("姓名", InputType.TYPE_CLASS_TEXT);
        addOptionsItem("性别", Constant.getGenderList());
        addDateItem("出生日期");
        addOptionsItem("证件类型", Constant.getIdTypeList());
        addInputItem("证件号码", InputType.TYPE_CLASS_TEXT);
        addInputItem("手机号码", InputType.TYPE_CLASS_PHONE);
        tvProfession = addSelectItem("职业", v -> PaperAiOrderProfessionSelectActivity.startActivityForResult(this, REQUEST_CODE_PROFESSION_SELECT));
        addOptionsItem("经济承受能力", Constant.getAffordabilityList());

        addSection(SECTION_INSURED);
        tvRelation = addOptionsItem("与投保人关系", Constant.getRelationList());
        // The insured's own rows go into this nested layout so choose can hide them together; the
        // relation row was added to llForm before it and always shows.
        llInsured = new LinearLayout(this);
        llInsured.setOrientation(LinearLayout.VERTICAL);
        llForm.addView(llInsured);
        mContainer = llInsured;
        addInputItem("姓名", InputType.TYPE_CLASS_TEXT);
        addOptionsItem("性别", Constant.getGenderList());
        addDateItem("出生日期");
        addOptionsItem("证件类型", Constant.getIdTypeList());
        addInputItem("证件号码", InputType.TYPE_CLASS_TEXT);
        // Back to the form for the policy rows; without this they would land inside the hideable
        // insured layout.
        mContainer = llForm;

        addSection(SECTION_POLICY);
        addInputItem("投保单号", InputType.TYPE_CLASS_TEXT);
        tvProduct = addSelectItem("产品名称", v -> PaperAiOrderProductSelectActivity.startActivityForResult(this, REQUEST_CODE_PRODUCT_SELECT));
        addOptionsItem("缴费方式", Constant.getPaymentWayList());
        addPeriodItem("缴费期间", Constant.getPaymentPeriodList(), Constant.getPaymentPeriodUnitList());
        addPeriodItem("保险期间", Constant.getInsuranceDurationList(), Constant.getInsuranceDurationUnitList());
        addInputItem("保费(元)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addInputItem("基本保额(元)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The extra information is read through PaperOrderExtraInfo and the channel's own items.
        addSectionTitle(SECTION_EXTRA);
        // With no current section, the rows below are not put in mSections; readForm and
        // putChannelInfo read them through their fields.
        mSection = null;
        etAddress = addInputItem("双录地点", InputType.TYPE_CLASS_TEXT);
        tvHasRelatedInsurance = addOptionsItem("是否有关联保单", Constant.getHasRelatedInsuranceList());
        tvInsureOneself = addOptionsItem("是否本人投保", Constant.getInsureOneselfList());
        // Channel rows come last and are also added without a section.
        addChannelItems();
    }

    @Override
    protected void bindListeners() {
        findViewById(R.id.btn_submit).setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                submit();
            }
        });
    }

    /**
     * The channel's own items, added at the end of the extra information.
     */
    protected void addChannelItems() {
    }

    /**
     * Writes the channel's own items into the extra information; false, after saying which, when
     * one is missing.
     */
    protected boolean putChannelInfo(JSONObject extraInfo) throws JSONException {
        // By default there is nothing to add, so the form counts as complete.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result leaves the row as it was.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_PROFESSION_SELECT) {
            choose(tvProfession, data.getStringExtra(PaperAiOrderProfessionSelectActivity.EXTRA_PROFESSION));
        } else if (requestCode == REQUEST_CODE_PRODUCT_SELECT) {
            // Code and type name are stored before choose, which keeps only the product name for
            // the row.
            productCode = data.getStringExtra(Constant.INSURANCE_PRODUCT_CODE);
            productTypeName = data.getStringExtra(Constant.INSURANCE_PRODUCT_TYPE_NAME);
            choose(tvProduct, data.getStringExtra(Constant.INSURANCE_PRODUCT_NAME));
        }
    }

    /**************************************************************form*****************************************************************************/

    private void addSection(String title) {
        addSectionTitle(title);
        // A LinkedHashMap keeps rows in the order they were added, and putting it under the title
        // keeps sections in form order; reusing a title would replace the earlier map.
        mSection = new LinkedHashMap<>();
        mSections.put(title, mSection);
    }

    private void addSectionTitle(String title) {
        // Inflated against mContainer for its layout params but attached by addView, so it lands
        // in the current container.
        TextView titleView = (TextView) LayoutInflater.from(this).inflate(R.layout.listitem_order_detail_section, mContainer, false);
        titleView.setText(title);
        mContainer.addView(titleView);
    }

    private EditText addInputItem(String label, int inputType) {
        EditText value = (EditText) addItem(R.layout.listitem_order_detail_item, R.id.et_value, label);
        // The input type picks the keyboard: text, phone, or decimal number for the amounts.
        value.setInputType(inputType);
        return value;
    }

    /**
     * An item whose value is picked on another screen or in a picker that the click opens.
     */
    private ColorfulTextView addSelectItem(String label, View.OnClickListener pick) {
        ColorfulTextView value = (ColorfulTextView) addItem(R.layout.listitem_paper_ai_order_select_item, R.id.tv_value, label);
        // The row starts with no content; choose sets it once something is picked.
        value.setContent(null);
        value.setOnClickListener(new OnNonDoubleClickListener() {
            @Override
            public void onNonDoubleClick(View v) {
                pick.onClick(v);
            }
        });
        return value;
    }

    protected ColorfulTextView addOptionsItem(String label, List<String> options) {
        // Protected so channel screens can add their own picked rows. The picker is built anew on
        // each click; options1 is the picked index, and options.get(options1) is the value stored.
        return addSelectItem(label, v -> {
            OptionsPickerView<String> picker = OptionsPickerViewFactory.createOptionsPickerViewDialog(this,
                    (options1, options2, options3, view) -> choose((TextView) v, options.get(options1)));
            picker.setPicker(options);
            picker.show();
        });
    }

    private void addDateItem(String label) {
        // The picked date is stored as yyyy-MM-dd text, so 5 March 1980 becomes 1980-03-05.
        addSelectItem(label, v -> TimePickerViewFactory.createTimePickerViewDialog(this,
                (date, view) -> choose((TextView) v, StDateUtil.formatTime(date.getTime(), "yyyy-MM-dd"))).show());
    }

    /**
     * A number of years or an age ("10年", "60岁"); the first entry, "至终身", takes no unit.
     */
    private void addPeriodItem(String label, List<String> periods, List<String> units) {
        addSelectItem(label, v -> {
            // With options1 at 0 the unit column is ignored; otherwise period and unit are joined,
            // so index 3 with unit index 0 gives periods.get(3) + units.get(0).
            OptionsPickerView<String> picker = OptionsPickerViewFactory.createOptionsPickerViewDialog(this,
                    (options1, options2, options3, view) -> choose((TextView) v,
                            options1 == 0 ? periods.get(0) : periods.get(options1) + units.get(options2)));
            // Two independent columns, periods then units; the third column is unused.
            picker.setNPicker(periods, units, null);
            picker.show();
        });
    }

    /**
     * A row with a red star before its label; the value view is kept under the label in the
     * current section.
     */
    private TextView addItem(int layoutId, int valueId, String label) {
        View item = LayoutInflater.from(this).inflate(layoutId, mContainer, false);
        // Every row gets a red star, because every row here is required.
        SpannableString text = new SpannableString("*" + label);
        // The span 0 to 1 colors only the star.
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color0)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) item.findViewById(R.id.tv_label)).setText(text);
        TextView value = item.findViewById(valueId);
        mContainer.addView(item);
        // Only rows of a current section are registered; rows added while mSection is null are
        // reachable only through the returned view.
        if (mSection != null) {
            // A second row with the same label in one section would replace the first in the map.
            mSection.put(label, value);
        }
        return value;
    }

    private void choose(TextView item, String value) {
        // The picked text is kept in mChoices because readForm reads picked rows from there, not
        // from the view. Each caller passes a ColorfulTextView made by addSelectItem, so the cast
        // holds.
        mChoices.put(item, value);
        ((ColorfulTextView) item).setContent(value);
        if (item == tvRelation) {
            // Choosing 本人 hides the insured rows, because readForm then copies the applicant's
            // values; any other relation shows them again.
            llInsured.setVisibility(SELF.equals(value) ? View.GONE : View.VISIBLE);
        }
    }

    private String valueOf(TextView item) {
        // Typed rows are read trimmed from the EditText and picked rows from mChoices; a row never
        // picked gives an empty string.
        String value = item instanceof EditText ? item.getText().toString().trim() : mChoices.get(item);
        return value == null ? "" : value;
    }

    /**
     * The item's value; null, after a toast naming the item, when it is empty.
     */
    protected String require(String label, TextView item) {
        String value = valueOf(item);
        if (TextUtils.isEmpty(value)) {
            // An EditText row asks the user to fill it in and a picked row asks them to choose, so
            // an empty 证件号码 gives 请填写证件号码.
            StToastUtil.showShort(this, (item instanceof EditText ? "请填写" : "请选择") + label);
            return null;
        }
        return value;
    }

    /**
     * The form in the order it shows; null when an item is missing. The insured who is the
     * applicant takes the applicant's values.
     */
    private JSONObject readForm() throws JSONException {
        JSONObject form = new JSONObject();
        // Read once, so every insured row in the loop uses the same decision.
        boolean insuredIsApplicant = SELF.equals(valueOf(tvRelation));
        for (Map.Entry<String, Map<String, TextView>> section : mSections.entrySet()) {
            JSONObject items = new JSONObject();
            for (Map.Entry<String, TextView> item : section.getValue().entrySet()) {
                TextView view = item.getValue();
                // The relation row itself is still read from the insured section. Each other
                // insured row takes the applicant row with the same label, and all five of those
                // labels exist in the applicant section.
                if (insuredIsApplicant && SECTION_INSURED.equals(section.getKey()) && view != tvRelation) {
                    view = mSections.get(SECTION_APPLICANT).get(item.getKey());
                }
                // The first empty row in form order stops the read, so only one toast shows.
                String value = require(item.getKey(), view);
                if (value == null) {
                    return null;
                }
                items.put(item.getKey(), value);
            }
            form.put(section.getKey(), items);
        }
        // Product code and type name are not rows, so they join the policy section after the loop.
        form.getJSONObject(SECTION_POLICY).put("产品代码", productCode).put("险种类型", productTypeName);

        // The extra rows are checked in order and the chain stops at the first missing one; each
        // assignment inside the condition runs only when the checks before it passed.
        String address = require("双录地点", etAddress), hasRelatedInsurance, insureOneself;
        if (address == null || (hasRelatedInsurance = require("是否有关联保单", tvHasRelatedInsurance)) == null
                || (insureOneself = require("是否本人投保", tvInsureOneself)) == null) {
            return null;
        }
        PaperOrderExtraInfo extraInfo = new PaperOrderExtraInfo().setAddress(address)
                .setHasRelatedInsurance(hasRelatedInsurance).setInsureOneself(insureOneself);
        JSONObject extra = new JSONObject().put("双录地点", extraInfo.getAddress())
                .put("是否有关联保单", extraInfo.getHasRelatedInsurance()).put("是否本人投保", extraInfo.getInsureOneself());
        // A false from the channel means it has already shown its toast, so no form is built.
        if (!putChannelInfo(extra)) {
            return null;
        }
        // The extra section goes in last, after the three walked sections.
        return form.put(SECTION_EXTRA, extra);
    }

    /**************************************************************creation*****************************************************************************/

    private void submit() {
        try {
            JSONObject form = readForm();
            // Null means a row was missing and its toast has already shown, so nothing is sent.
            if (form != null) {
                createPaperAiOrder(form.toString());
            }
        } catch (JSONException e) {
            // A JSON error is only logged; the user sees no message.
            CLog.e(e.getMessage());
        }
    }

    private void createPaperAiOrder(String json) {
        // The loading dialog shown on start is closed on every outcome before anything else
        // appears.
        PaperAiOrderCreateHelper.config(this)
                .addListener(new IPaperAiOrderCreateListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess(boolean existed, Order order) {
                        closeLoadingDialog();
                        // existed means the server already holds this task, so the user chooses
                        // between keeping it and overwriting it.
                        if (existed) {
                            showConfirmDialog(getString(com.galreza.cv.R.string.tip), "任务已存在,继续创建任务会覆盖当前信息,您确定要覆盖吗?",
                                    getString(com.galreza.cv.R.string.cancel), getString(com.galreza.cv.R.string.confirm),
                                    new OnNonDoubleClickListener() {
                                        @Override
                                        public void onNonDoubleClick(View v) {
                                            // The first listener, tied to the cancel text, sends
                                            // 2; the second, tied to confirm, sends 1, which
                                            // overwrites.
                                            coverOrCancelCreateAiOrder(order, 2);
                                        }
                                    }, new OnNonDoubleClickListener() {
                                        @Override
                                        public void onNonDoubleClick(View v) {
                                            coverOrCancelCreateAiOrder(order, 1);
                                        }
                                    });
                        } else {
                            showCreateSuccessDialog(order);
                        }
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(BasePaperAiOrderCustomerInfoInputActivity.this, msg);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        // A token expiry sends the user to login through BaseActivity.
                        handleLoginTimeout();
                    }
                })
                .createPaperAiOrder(json);
    }

    /**
     * type 1 overwrites the existing task and opens the success dialog, 2 only cancels.
     */
    private void coverOrCancelCreateAiOrder(Order order, int type) {
        // The existing task is named by the record id of the order the create call returned.
        AiOrderCoverOrCancelCreateHelper.config(this)
                .addListener(new IAiOrderCoverOrCancelCreateListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog(getString(com.galreza.cv.R.string.msg_loading));
                    }

                    @Override
                    public void onSuccess() {
                        closeLoadingDialog();
                        // Only an overwrite leads on to the success dialog; a cancel ends with a
                        // toast and the form stays open.
                        if (type == 1) {
                            showCreateSuccessDialog(order);
                        } else {
                            StToastUtil.showShort(BasePaperAiOrderCustomerInfoInputActivity.this, "已取消成功");
                        }
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                        closeLoadingDialog();
                        StToastUtil.showShort(BasePaperAiOrderCustomerInfoInputActivity.this, msg);
                    }

                    @Override
                    public void onLoginTimeout() {
                        closeLoadingDialog();
                        handleLoginTimeout();
                    }
                })
                .coverOrCancelCreateAiOrder(order.getOrderRecordId(), type);
    }

    private void showCreateSuccessDialog(Order order) {
        showConfirmDialog("创建成功", "是否立即开始录制？", "返回列表", getString(com.galreza.cv.R.string.confirm),
                new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        // 返回列表 opens the list of tasks waiting to be recorded and closes the form.
                        AiOrderListWait2RecordActivity.startActivity(BasePaperAiOrderCustomerInfoInputActivity.this);
                        finish();
                    }
                }, new OnNonDoubleClickListener() {
                    @Override
                    public void onNonDoubleClick(View v) {
                        // The order is written through AiOrderFileManager, with its record id as a
                        // string, before the recording screen opens with it.
                        AiOrderFileManager.getInstance().write2AiOrderTxtFile(mContext, String.valueOf(order.getOrderRecordId()), order);
                        AiOrderPrepareRecordActivity.startActivity(BasePaperAiOrderCustomerInfoInputActivity.this, order, false);
                        finish();
                    }
                });
    }
}
