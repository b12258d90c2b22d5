/*
 * Runs RemoteVideoRoomManager against the room service, with CustomerApp as a second participant.
 * The tests cover entry, group messages, images, page turns, a refused user signature and the
 * takeover of an order being recorded. The room singletons are reset before and after each test,
 * so no manager state carries over. enter builds the layout and wires a render listener before
 * initialising and entering. Every manager listener call is recorded into events as
 * "method(args)", and the tests wait on those strings, reading LAST_ARGS when they need a
 * callback's argument object.
 */
package com.galravo.rtc2.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.galravo.rtc2.RemoteTestBase;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.rtc2.listener.IRemoteVideoRoomListener;
import com.galravo.rtc2.utils.MsgFactory;
import com.galravo.rtc2.widget.videolayout.TRTCVideoLayoutManager;
import com.galravo.sdk.business.helper.AgentAliveHelper;
import com.galravo.sdk.business.helper.EnterRoomSuccessHelper;
import com.galravo.sdk.business.helper.SelectSceneHelper;
import com.galravo.sdk.business.helper.StartRecordHelper;
import com.galravo.sdk.business.listener.IAgentAliveListener;
import com.galravo.sdk.business.listener.IEnterRoomSuccessListener;
import com.galravo.sdk.business.listener.ISelectSceneListener;
import com.galravo.sdk.business.listener.IStartRecordListener;
import com.tencent.imsdk.CustomerApp;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMImageType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteVideoRoomManagerTest extends RemoteTestBase {
    private static final long ORDER = 10002;

    private Activity activity;
    private RemoteVideoRoomManager manager;
    private final List<String> events = log();
    /**
     * Filled from render callbacks with "local " or "remote " plus the user id of each frame;
     * concurrent because frames arrive off the test thread.
     */
    private final Set<String> framesFrom = ConcurrentHashMap.newKeySet();
    private CustomerApp customer;

    @Before
    public void setUp() throws ReflectiveOperationException {
        resetRoom();
        loginAs("agent01", "pass1357");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = RemoteVideoRoomManager.getInstance();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        if (customer != null) {
            // The customer leaves before the reset so its session ends with the test.
            customer.leave();
        }
        resetRoom();
    }

    /** As the room screen starts it: layout, render listener, the room, then entering. */
    private RemoteRoomInfo enter(RemoteRoomInfo info) {
        TRTCVideoLayoutManager layout = new TRTCVideoLayoutManager(activity);
        activity.setContentView(layout, new FrameLayout.LayoutParams(720, 1280));
        // Two video slots: the agent and one customer.
        layout.setMaxUserNum(activity, 2, com.galravo.zxbc.R.drawable.ic_logo);
        manager.setVideoRenderListener((isLocal, userId, streamType, frame) -> framesFrom.add((isLocal ? "local " : "remote ") + userId));
        // Every IRemoteVideoRoomListener call is logged into events.
        manager.initRemoteVideoRoom(activity, true, info, true, layout, record(IRemoteVideoRoomListener.class, events));
        manager.enterRoom();
        return info;
    }

    /** The customer's signature, as the customer's app photographs it. */
    private static File signatureImage() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawLine(40, 150, 560, 120, new Paint());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "customer-sign.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private boolean got(String event) {
        return events.contains(event);
    }

    @Test
    public void agentAndCustomerMeetExchangeRolesAndAcknowledgeSteps() throws IOException {
        RemoteRoomInfo info = enter(roomOf(activity, ORDER, 1));
        // The test waits for both the room entry and the board initialisation before reporting the
        // entry to the server with the room's rciId.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onEnterRoom(")) && got("onBoardInit()"));
        List<String> reported = log();
        EnterRoomSuccessHelper.config(activity).addListener(record(IEnterRoomSuccessListener.class, reported)).enterRoomSuccess(info.getRciId());
        waitFor(() -> reported.contains("onSuccess()"));
        assertNotNull(manager.getBoardView());

        customer = new CustomerApp("cust10001", 2, "陈静", "北京市朝阳区");
        assertTrue(customer.enterRoom(info.getRoomId()));
        waitFor(() -> got("onUserEnter(cust10001)") && got("onUserVideoAvailable(cust10001, true)"));
        // Frames must have rendered both for the local user and for the customer.
        waitFor(() -> framesFrom.containsAll(Arrays.asList("local " + info.getUserId(), "remote cust10001")));

        // Sent before the customer is in the group: lost; the next send of the loop gets the answer.
        String roleMsg = MsgFactory.createMsgRoleInfo(0, 0, " ", " ");
        manager.sendGroupMessage(roleMsg);
        pass(3000);
        // Three seconds later, nothing has reached the customer.
        assertTrue(customer.received().isEmpty());
        assertTrue(customer.joinGroup(info.getRoomId()));
        // reCreateMsg with 0 rebuilds the role message for the resend, now that the customer is in
        // the group.
        manager.sendGroupMessage(MsgFactory.reCreateMsg(0, roleMsg));
        // The customer answers with its role 2, name and address as an ampersand-separated
        // message.
        waitFor(() -> got("onRecvGroupTextMessage(cust10001, msgRoleInfo&0&2&陈静&北京市朝阳区)"));

        String step = MsgFactory.createMsgWhenJumpToSpecifiedPhase(0, 1, 1);
        manager.sendGroupMessage(step);
        waitFor(() -> got("onRecvGroupTextMessage(cust10001, " + step + ")"));
        // Confirming phase 1, step 1 makes the customer send a transfer-controller message
        // carrying the same numbers.
        customer.confirm(1, 1);
        waitFor(() -> got("onRecvGroupTextMessage(cust10001, msgTransferController&0&1&1&北京市朝阳区)"));

        customer.sendImage(signatureImage());
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onTICRecvMessage(")));
        // The message object comes from LAST_ARGS, which holds the arguments of the latest
        // onTICRecvMessage.
        TIMImageElem image = (TIMImageElem) ((TIMMessage) LAST_ARGS.get("onTICRecvMessage")[0]).getElement(0);
        TIMImage thumb = image.getImageList().stream().filter(i -> i.getType() == TIMImageType.Thumb).findFirst().get();
        // The 600-wide photo gets a thumbnail 198 pixels wide, both as reported and when the
        // thumbnail URL is downloaded and decoded.
        assertEquals(198, thumb.getWidth());
        assertEquals(198, BitmapFactory.decodeStream(new URL(thumb.getUrl()).openStream()).getWidth());

        // Two pages from a base URL: loading reports page 1 of 2, and nextPage moves to 2 of 2.
        manager.addPdfImageFiles(2, "http://127.0.0.1/pages/%E5%90%88%E5%90%8C_p");
        waitFor(() -> got("onGoToPage(1, 2)"));
        manager.nextPage();
        waitFor(() -> got("onGoToPage(2, 2)"));

        customer.leave();
        // The customer leaving and the agent exiting each report 0.
        waitFor(() -> got("onUserExit(cust10001, 0)"));
        manager.exitRoom();
        waitFor(() -> got("onExitRoom(0)"));
    }

    @Test
    public void theRoomRefusesASignatureNotIssuedForTheUser() {
        RemoteRoomInfo info = roomOf(activity, ORDER, 1);
        // The same room and signature, but with a user id the signature was not issued for.
        enter(new RemoteRoomInfo().setUserId("intruder").setRoomId(info.getRoomId()).setUserSig(info.getUserSig()));
        waitFor(() -> got("onError(" + TRTCCloud.ERR_USER_SIG_INVALID + ", userSig与用户不匹配)"));
        // The error arrives and no room entry is ever reported.
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onEnterRoom(")));
        customer = new CustomerApp("cust10001", 2, "陈静", "北京市");
        assertTrue(customer.enterRoom(info.getRoomId()));
        // Half a second later, the customer's entry has still not been reported to the refused
        // manager.
        pass(500);
        assertFalse(got("onUserEnter(cust10001)"));
    }

    @Test
    public void aRecordingOrderAsksBeforeAnotherDeviceTakesItOver() {
        RemoteRoomInfo first = enter(roomOf(activity, ORDER, 1));
        waitFor(() -> got("onBoardInit()"));
        List<String> log = log();
        List<String> entered = log();
        // The entry is reported and recording is started, which leaves onSuccess(true) in the
        // shared log.
        EnterRoomSuccessHelper.config(activity).addListener(record(IEnterRoomSuccessListener.class, entered)).enterRoomSuccess(first.getRciId());
        waitFor(() -> entered.contains("onSuccess()"));
        StartRecordHelper.config(activity).addListener(record(IStartRecordListener.class, log)).startRecord(first.getRciId());
        waitFor(() -> log.contains("onSuccess(true)"));

        // Selecting another scene with 0 as the last argument is refused with 2908 while
        // recording, and the next keep-alive then reports false.
        SelectSceneHelper.config(activity).addListener(record(ISelectSceneListener.class, log)).selectScene(ORDER, 2, 0);
        waitFor(() -> log.contains("onFailure(2908, 订单正在双录中)"));
        alive(first, log);
        waitFor(() -> log.contains("onSuccess(false)"));

        // With 1 as the last argument, the selection goes through.
        SelectSceneHelper.config(activity).addListener(record(ISelectSceneListener.class, log)).selectScene(ORDER, 2, 1);
        waitFor(() -> log.contains("onSuccess()"));
        // Cleared so the onSuccess(true) left by startRecord cannot satisfy the next wait; this
        // one must come from the keep-alive.
        log.clear();
        alive(first, log);
        waitFor(() -> log.contains("onSuccess(true)"));
    }

    private void alive(RemoteRoomInfo info, List<String> log) {
        // List.of gives an immutable list; the ArrayList copy passed here is mutable.
        AgentAliveHelper.config(activity).addListener(record(IAgentAliveListener.class, log))
                .agentAlive(info.getRciId(), ORDER, new ArrayList<>(List.of(1, 2)), info.getRoomId());
    }

    @Test
    public void messagesWithEmptyFieldsSurviveTheResendLoop() {
        // reCreateMsg(0, m) must return m unchanged for an ASR result and a role message with
        // empty fields, and also for a failed result whose fields hold text.
        String ok = MsgFactory.createMsgWhenAsrServiceHasAResult(0, 2, 3, "2", "", "1", "");
        assertEquals(ok, MsgFactory.reCreateMsg(0, ok));
        String role = MsgFactory.createMsgRoleInfo(0, 2, "陈静", "");
        assertEquals(role, MsgFactory.reCreateMsg(0, role));
        String failed = MsgFactory.createMsgWhenAsrServiceHasAResult(0, 2, 3, "2", "超时(asr报错)", "2", "超时");
        assertEquals(failed, MsgFactory.reCreateMsg(0, failed));
        // An ASR result message is not taken for an AI-result synchronisation message.
        assertFalse(MsgFactory.isMsgAiResultSynchronize(ok));
    }
}
