/*
 * Robolectric tests fill the paper order customer form for both channels as a user would and
 * submit it to the test server. item finds a form row by its starred label and occurrence, because
 * the applicant and insured sections repeat the same labels. pick and date open a row's picker
 * dialog, set its wheels or date, and press the button tagged btnSubmit. fill sets every item in
 * form order and answers the profession and product screens with receiveResult instead of opening
 * them. The tests then check validation toasts, the created order and the duplicate-application
 * path.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.constant.Constant;
import com.galravo.sdk.business.entity.Order;
import com.galravo.zxbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PaperAiOrderCustomerInfoInputActivityTest extends AppTest {
    /**
     * Left and right buttons of the shared dialog layout; what each one does depends on which
     * dialog is showing.
     */
    private static final int LEFT = com.galreza.cv.R.id.btn_dialog_left, RIGHT = com.galreza.cv.R.id.btn_dialog_right;

    /** The value view of the nth item with this label. */
    private static TextView item(Activity a, String label, int nth) {
        // Collects every label whose text is the given label with a leading "*", in depth-first
        // view order. Occurrence 0 is then the applicant's row and occurrence 1 the insured's when
        // a label repeats.
        List<TextView> labels = new ArrayList<>();
        for (TextView v : find(a.findViewById(R.id.ll_form), TextView.class, new ArrayList<>())) {
            if (v.getId() == R.id.tv_label && ("*" + label).equals(v.getText().toString())) {
                labels.add(v);
            }
        }
        // The label's parent is taken as the row; get throws IndexOutOfBoundsException if fewer
        // than nth+1 rows carry the label.
        View row = (View) labels.get(nth).getParent();
        View value = row.findViewById(R.id.et_value);
        // Text rows hold an et_value and picker rows a tv_value; the editable one is preferred
        // when both exist.
        return (TextView) (value != null ? value : row.findViewById(R.id.tv_value));
    }

    /**
     * Pre-order walk: a view is added before its children, so results follow tree order. out is
     * filled and returned so that callers can pass a new list inline.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    /** Opens the item's picker, turns its wheels to these indexes and confirms. */
    private static void pick(Activity a, String label, int nth, int... indexes) {
        click(item(a, label, nth));
        View picker = dialog().getWindow().getDecorView();
        // Wheels are set in the order find returns them, so indexes[0] goes to the first wheel in
        // the dialog's tree.
        List<NumberPicker> wheels = find(picker, NumberPicker.class, new ArrayList<>());
        for (int i = 0; i < indexes.length; i++) {
            wheels.get(i).setValue(indexes[i]);
        }
        click(picker.findViewWithTag("btnSubmit"));
    }

    private static void date(Activity a, String label, int nth, int year, int month, int day) {
        click(item(a, label, nth));
        Dialog picker = dialog();
        // DatePicker months are zero-based, so date(…, 1990, 4, 6) shows as 1990-05-06 in the row.
        find(picker.getWindow().getDecorView(), DatePicker.class, new ArrayList<>()).get(0).updateDate(year, month, day);
        click(picker.getWindow().getDecorView().findViewWithTag("btnSubmit"));
    }

    /** Fills every item; the profession and product screens answer as they would. */
    private static void fill(Activity a, String applicationNo, boolean insuredIsApplicant) {
        item(a, "姓名", 0).setText("冯晓");
        pick(a, "性别", 0, 1);
        date(a, "出生日期", 0, 1990, 4, 6);
        pick(a, "证件类型", 0, 0);
        item(a, "证件号码", 0).setText("110101199005061234");
        item(a, "手机号码", 0).setText("13912345678");
        click(item(a, "职业", 0));
        // The click would start the profession screen; the test delivers that screen's answer at
        // once as its activity result instead.
        shadowOf(a).receiveResult(new Intent(a, PaperAiOrderProfessionSelectActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(PaperAiOrderProfessionSelectActivity.EXTRA_PROFESSION, "教师"));
        pick(a, "经济承受能力", 0, 0);
        // Relationship index 0 makes the insured the applicant and hides the insured rows. Index 3
        // picks another relation, after which the insured's own rows (occurrence 1) must be
        // filled.
        pick(a, "与投保人关系", 0, insuredIsApplicant ? 0 : 3);
        if (!insuredIsApplicant) {
            item(a, "姓名", 1).setText("冯小宝");
            pick(a, "性别", 1, 0);
            date(a, "出生日期", 1, 2015, 0, 2);
            pick(a, "证件类型", 1, 0);
            item(a, "证件号码", 1).setText("110101201501021111");
        }
        item(a, "投保单号", 0).setText(applicationNo);
        click(item(a, "产品名称", 0));
        // The product result carries code, name, type 16 and type name, the same extras
        // PaperAiOrderProductSelectActivity returns in its own test.
        shadowOf(a).receiveResult(new Intent(a, PaperAiOrderProductSelectActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(Constant.INSURANCE_PRODUCT_CODE, "H5001").putExtra(Constant.INSURANCE_PRODUCT_NAME, "康乐一生重大疾病保险")
                        .putExtra(Constant.INSURANCE_PRODUCT_TYPE, 16).putExtra(Constant.INSURANCE_PRODUCT_TYPE_NAME, "健康险"));
        pick(a, "缴费方式", 0, 1);
        // Two wheels: index 20 on the first and 0 on the second give the text "20年" asserted in
        // the other-channel test.
        pick(a, "缴费期间", 0, 20, 0);
        pick(a, "保险期间", 0, 0, 0);
        item(a, "保费(元)", 0).setText("6800");
        item(a, "基本保额(元)", 0).setText("300000");
        item(a, "双录地点", 0).setText("北京市海淀区");
        pick(a, "是否有关联保单", 0, 1);
        pick(a, "是否本人投保", 0, 0);
    }

    @Test
    public void otherChannelFormCreatesTheOrderFromEveryItem() {
        loginAs("agent03", "pass2468");
        Activity a = Robolectric.setupActivity(PaperAiOrderCustomerInfoInputOfOtherChannelActivity.class);
        // Submitting the empty form stops at the first item, the applicant's name.
        click(a.findViewById(R.id.btn_submit));
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        fill(a, "TB20240709002", false);
        assertEquals("1990-05-06", item(a, "出生日期", 0).getText().toString());
        assertEquals("20年", item(a, "缴费期间", 0).getText().toString());
        assertEquals("至终身", item(a, "保险期间", 0).getText().toString());
        // Clearing the insured's ID number shows that validation also covers the second section.
        item(a, "证件号码", 1).setText("");
        click(a.findViewById(R.id.btn_submit));
        assertEquals("请填写证件号码", ShadowToast.getTextOfLatestToast());

        item(a, "证件号码", 1).setText("110101201501021111");
        click(a.findViewById(R.id.btn_submit));
        waitFor(() -> "创建成功".equals(dialogText(com.galreza.cv.R.id.tv_dialog_title)));
        click(dialog().findViewById(RIGHT));
        // The right button of the success dialog opens the next screen with the created order as a
        // serializable extra; its id is the application number typed into the form.
        Order order = (Order) shadowOf(a).getNextStartedActivity().getSerializableExtra("order");
        assertEquals("TB20240709002", order.getOrderId());
        assertTrue(order.isPaperOrder());
        assertFalse(order.isSamePerson());
    }

    @Test
    public void bankChannelFormAsksForTheRiskToleranceAndTheApplicantCanBeTheInsured() {
        loginAs("agent03", "pass2468");
        Activity a = Robolectric.setupActivity(PaperAiOrderCustomerInfoInputOfBankChannelActivity.class);
        fill(a, "TB20240709001", true);
        // With the applicant as the insured, the second name row still exists but is not shown.
        assertFalse(item(a, "姓名", 1).isShown());
        click(a.findViewById(R.id.btn_submit));
        // The bank-channel form adds a risk-tolerance row that fill leaves empty, so submitting
        // stops there.
        assertEquals("请选择风险承受能力评估结果", ShadowToast.getTextOfLatestToast());
        pick(a, "风险承受能力评估结果", 0, 2);
        click(a.findViewById(R.id.btn_submit));
        waitFor(() -> "创建成功".equals(dialogText(com.galreza.cv.R.id.tv_dialog_title)));
        // Here the left button of the success dialog closes the form instead of opening the order.
        click(dialog().findViewById(LEFT));
        assertTrue(a.isFinishing());

        Activity again = Robolectric.setupActivity(PaperAiOrderCustomerInfoInputOfBankChannelActivity.class);
        // Reusing application number TB20240709001 makes the server answer that the task already
        // exists; the left button then cancels it and a toast confirms.
        fill(again, "TB20240709001", true);
        pick(again, "风险承受能力评估结果", 0, 2);
        click(again.findViewById(R.id.btn_submit));
        waitFor(() -> dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null && dialogText(com.galreza.cv.R.id.tv_dialog_msg).startsWith("任务已存在"));
        click(dialog().findViewById(LEFT));
        waitFor(() -> "已取消成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
