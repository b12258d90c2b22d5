package com.galravo.sdk.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IAiOrderCoverOrCancelCreateListener;
import com.galravo.sdk.business.listener.IAiOrderCreateListener;
import com.galravo.sdk.business.listener.IPaperAiOrderCreateListener;
import com.galravo.sdk.business.listener.IQrCodeOrderInfoQueryListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/**
 * Creating orders as the scan and paper-entry screens do: QR information, creation, and the answer
 * to an order that already exists. Agent03 has no orders to begin with, so the other tests' counts
 * stay as seeded.
 */
public class AiOrderCreationHelperTest extends AppTest {

    /** What a helper reported. */
    private static final class Outcome implements IQrCodeOrderInfoQueryListener, IAiOrderCreateListener,
            IPaperAiOrderCreateListener, IAiOrderCoverOrCancelCreateListener {
        boolean done, loginTimeout;
        String info, failure;
        Boolean existed;
        Order order;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String result) {
            info = result;
            done = true;
        }

        @Override
        public void onSuccess(boolean existed, Order order) {
            this.existed = existed;
            this.order = order;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onFailure(long code, String msg) {
            failure = msg;
            done = true;
        }

        @Override
        public void onLoginTimeout() {
            loginTimeout = true;
            done = true;
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Outcome run(Consumer<Outcome> call) {
        Outcome outcome = new Outcome();
        call.accept(outcome);
        waitFor(() -> outcome.done);
        return outcome;
    }

    /** The scanned order's information with the recording address, as the detail screen submits it. */
    private static String scanned(String qrCode, String address) throws Exception {
        Outcome info = run(o -> QrCodeOrderInfoQueryHelper.config(app()).addListener(o).queryQrCodeOrderInfo(qrCode));
        return new JSONObject(info.info).put("补充信息", new JSONObject().put("双录地点", address)).toString();
    }

    private static Outcome create(String json) {
        return run(o -> AiOrderCreateHelper.config(app()).addListener(o).createAiOrder(json));
    }

    private static Outcome coverOrCancel(long orderRecordId, int type) {
        return run(o -> AiOrderCoverOrCancelCreateHelper.config(app()).addListener(o).coverOrCancelCreateAiOrder(orderRecordId, type));
    }

    private static String address(long orderRecordId) throws Exception {
        return new JSONObject(new ServiceImpl(app()).queryAiOrderWait2RecordDetail(orderRecordId).getData())
                .getJSONObject("补充信息").getString("双录地点");
    }

    @Test
    public void scannedOrderIsCreatedThenAnExistingOneIsCoveredOrLeftAsItWas() throws Exception {
        loginAs("agent03", "pass2468");
        Outcome created = create(scanned("AIQR-20240702-0002", "上海市徐汇区漕溪北路1号"));
        assertFalse(created.existed);
        Order order = created.order;
        assertEquals("宋佳怡", order.getCustomerName());
        assertEquals("P2024070200030002", order.getOrderId());
        assertEquals(1, order.getOrderNoType());
        assertFalse(order.isSupportRemote());
        assertFalse(order.isSamePerson());
        assertEquals("wait2Record", SERVER.orderState(order.getOrderRecordId()));

        // Scanned again: the same order exists; cancelling keeps it as it was and ends the question.
        Outcome again = create(scanned("AIQR-20240702-0002", "上海市静安区南京西路2号"));
        assertTrue(again.existed);
        assertEquals(order.getOrderRecordId(), again.order.getOrderRecordId());
        assertNull(coverOrCancel(order.getOrderRecordId(), 2).failure);
        assertEquals("上海市徐汇区漕溪北路1号", address(order.getOrderRecordId()));
        assertEquals("没有待确认的任务", coverOrCancel(order.getOrderRecordId(), 1).failure);

        // Covering writes the new information over it.
        assertTrue(create(scanned("AIQR-20240702-0002", "上海市静安区南京西路2号")).existed);
        assertNull(coverOrCancel(order.getOrderRecordId(), 1).failure);
        assertEquals("上海市静安区南京西路2号", address(order.getOrderRecordId()));
    }

    @Test
    public void paperOrderIsCreatedUnderItsApplicationNumber() throws Exception {
        loginAs("agent03", "pass2468");
        JSONObject form = new JSONObject()
                .put("投保人信息", new JSONObject().put("姓名", "冯晓").put("证件号码", "110101199001011234"))
                .put("被保人信息", new JSONObject().put("与投保人关系", "本人").put("姓名", "冯晓"))
                .put("保单信息", new JSONObject().put("投保单号", "TB20240705001").put("产品名称", "百万医疗保险"))
                .put("补充信息", new JSONObject().put("双录地点", "北京市朝阳区").put("风险承受能力评估结果", "正常"));
        Outcome created = run(o -> PaperAiOrderCreateHelper.config(app()).addListener(o).createPaperAiOrder(form.toString()));
        assertFalse(created.existed);
        assertEquals("TB20240705001", created.order.getOrderId());
        assertTrue(created.order.isPaperOrder());
        assertTrue(created.order.isSamePerson());
        assertEquals("百万医疗保险", created.order.getProductName());
        assertEquals("wait2Record", SERVER.orderState(created.order.getOrderRecordId()));
    }

    @Test
    public void refusalsReachTheListenerWithTheServersWord() throws Exception {
        loginAs("agent03", "pass2468");
        assertEquals("无法识别该二维码", run(o -> QrCodeOrderInfoQueryHelper.config(app()).addListener(o)
                .queryQrCodeOrderInfo("https://example.com/not-an-order")).failure);
        String order = scanned("AIQR-20240701-0001", "杭州市西湖区");
        SERVER.failNext("order/add", "服务繁忙，请稍后再试");
        assertEquals("服务繁忙，请稍后再试", create(order).failure);

        SERVER.revokeTokens();
        assertTrue(create(order).loginTimeout);
        assertTrue(coverOrCancel(10001, 2).loginTimeout);
    }
}
