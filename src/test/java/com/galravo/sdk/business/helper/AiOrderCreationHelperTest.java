/*
 * Checks that the scan screen's helpers pass server refusals and lost logins on to their listener.
 * One Outcome object serves all three listener interfaces. run hands it to a helper call and waits
 * until a terminal callback marks it done. The order JSON for creation comes from a real QR query
 * extended with the recording address, so the refused and the timed-out creations both send valid
 * data.
 */
package com.galravo.sdk.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.listener.IAiOrderCoverOrCancelCreateListener;
import com.galravo.sdk.business.listener.IAiOrderCreateListener;
import com.galravo.sdk.business.listener.IQrCodeOrderInfoQueryListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/**
 * The refusals the scan screen's helpers hand on: an unknown QR code, a failed creation, a cover or
 * cancel with nothing waiting, a lost login. The screens' tests take the paths that succeed.
 */
public class AiOrderCreationHelperTest extends AppTest {

    /** What a helper reported. */
    private static final class Outcome implements IQrCodeOrderInfoQueryListener, IAiOrderCreateListener,
            IAiOrderCoverOrCancelCreateListener {
        /**
         * done is set by every callback except onStart, so run returns on the first success,
         * failure or login timeout.
         */
        boolean done, loginTimeout;
        String info, failure;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String result) {
            // Only the QR query's success carries text: the order information as JSON.
            info = result;
            done = true;
        }

        @Override
        public void onSuccess(boolean existed, Order order) {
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
        // Adds the address inside a nested object, under the keys the detail screen uses.
        return new JSONObject(info.info).put("补充信息", new JSONObject().put("双录地点", address)).toString();
    }

    private static Outcome create(String json) {
        return run(o -> AiOrderCreateHelper.config(app()).addListener(o).createAiOrder(json));
    }

    private static Outcome coverOrCancel(long orderRecordId, int type) {
        return run(o -> AiOrderCoverOrCancelCreateHelper.config(app()).addListener(o).coverOrCancelCreateAiOrder(orderRecordId, type));
    }

    @Test
    public void refusalsReachTheListenerWithTheServersWord() throws Exception {
        loginAs("agent03", "pass2468");
        assertEquals("无法识别该二维码", run(o -> QrCodeOrderInfoQueryHelper.config(app()).addListener(o)
                .queryQrCodeOrderInfo("https://example.com/not-an-order")).failure);
        String order = scanned("AIQR-20240701-0001", "杭州市西湖区");
        // Only the next order/add call fails, and it fails with this message.
        SERVER.failNext("order/add", "服务繁忙，请稍后再试");
        assertEquals("服务繁忙，请稍后再试", create(order).failure);
        // No cover or cancel is waiting for order 10001.
        assertEquals("没有待确认的任务", coverOrCancel(10001, 1).failure);

        // With every token revoked, both helpers report a login timeout rather than a failure.
        SERVER.revokeTokens();
        assertTrue(create(order).loginTimeout);
        assertTrue(coverOrCancel(10001, 2).loginTimeout);
    }
}
