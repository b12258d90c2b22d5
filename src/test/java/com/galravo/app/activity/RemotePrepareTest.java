/*
 * Tests the two screens that come before a remote recording. The preparation screen is started
 * through its static starter and rebuilt from the intent it queued. Its tests cover the SMS
 * invitation (number check, sixty-second countdown, server rate limit, expired login), the copied
 * invitation text, the file-list link and the speech speed passed on. The scene screen is started
 * with speed 125. Its tests cover scene selection, the camera and microphone permission, the
 * server's check that the scene fits whether policyholder and insured are the same person, and a
 * prompt before taking over an order that is recording elsewhere. Every test begins with the room
 * reset and the agent logged in.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;

import com.galravo.rtc2.RemoteTestBase;
import com.galravo.rtc2.entity.RemoteRoomInfo;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.helper.EnterRoomSuccessHelper;
import com.galravo.sdk.business.helper.StartRecordHelper;
import com.galravo.sdk.business.listener.IEnterRoomSuccessListener;
import com.galravo.sdk.business.listener.IStartRecordListener;
import com.galravo.zxbc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.backend.Remote;

/** Before a remote recording: inviting the customer, then choosing the scene that opens the room. */
public class RemotePrepareTest extends RemoteTestBase {
    /**
     * The right, confirming button of the message dialogs these tests answer.
     */
    private static final int RIGHT = com.galreza.cv.R.id.btn_dialog_right;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Room state left by an earlier test is cleared before logging in.
        resetRoom();
        loginAs("agent01", "pass1357");
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static RemoteAiOrderPrepareRecordActivity prepare(Order order) {
        // The starter queues an intent. That intent is taken and used to build the activity, so
        // the screen sees exactly the extras the app itself sets.
        RemoteAiOrderPrepareRecordActivity.startActivity(context(), order);
        return Robolectric.buildActivity(RemoteAiOrderPrepareRecordActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static RemoteAiOrderChooseSituationActivity scenes(Order order, boolean cameraAndMicAllowed) {
        if (cameraAndMicAllowed) {
            // Without this grant, confirming on the scene screen has to request the permissions;
            // the denial test relies on that.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        // 125 is the speech speed handed on; the room test checks that it arrives as the rate
        // extra.
        RemoteAiOrderChooseSituationActivity.startActivity(context(), order, 125);
        return Robolectric.buildActivity(RemoteAiOrderChooseSituationActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static Order order(long id, int samePerson) {
        // samePerson says whether policyholder and insured are one person, and the scene screen
        // checks the chosen scene against it.
        return order(id, "陈静").setSamePerson(samePerson);
    }

    /** Types the number and sends the SMS, confirming. */
    private static void sendSms(RemoteAiOrderPrepareRecordActivity screen, String phone) {
        ((EditText) screen.findViewById(R.id.et_phoneNum)).setText(phone);
        click(screen.findViewById(R.id.btn_sendSms));
        // No dialog shows for a number the screen refuses, and the click is then skipped.
        if (dialog() != null) {
            click(dialog().findViewById(RIGHT));
        }
    }

    @Test
    public void theCustomerIsInvitedAndTheRecordingIsSetUp() {
        RemoteAiOrderPrepareRecordActivity screen = prepare(order(10001, 0));
        Button send = screen.findViewById(R.id.btn_sendSms);
        ((EditText) screen.findViewById(R.id.et_phoneNum)).setText("1391234567");
        // Ten digits are too few, so the send button stays disabled.
        assertFalse(send.isEnabled());
        sendSms(screen, "13912345678");
        waitFor(() -> ShadowToast.showedToast("短信发送成功"));
        // After a send the button counts down from 60 seconds while disabled. Passing a full
        // minute restores its label and enables it again.
        assertEquals("60s", send.getText().toString());
        assertFalse(send.isEnabled());
        List<String> sms = Remote.of(SERVER).smsTexts();
        // The server stores each SMS as number, colon and text; the last one must be this send.
        assertTrue(sms.get(sms.size() - 1).startsWith("13912345678: 尊敬的客户您好"));
        pass(60_000);
        assertEquals("发送短信", send.getText().toString());
        assertTrue(send.isEnabled());

        click(screen.findViewById(R.id.tv_content1));
        // Tapping the first content line copies the invitation text to the clipboard and shows the
        // copied toast.
        assertEquals("尊敬的客户您好，请点击https://dwz.cn/V41AQvdJ下载App进行远程保险双录",
                ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast("复制成功，可粘贴至微信/短信发送"));

        click(screen.findViewById(com.galreza.cv.R.id.iv_title_right));
        Intent files = shadowOf(screen).getNextStartedActivity();
        assertEquals(RemotePdfFileListActivity.class.getName(), files.getComponent().getClassName());
        // The title's right icon opens the PDF file list for this order record.
        assertEquals(10001, files.getLongExtra("orderRecordId", 0));

        // The chosen 125 speed travels to the scene screen as the ttsSpeed extra, together with
        // the order.
        click(screen.findViewById(R.id.tv_ttsSpeed125));
        click(screen.findViewById(R.id.btn_record));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RemoteAiOrderChooseSituationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(125, next.getIntExtra("ttsSpeed", 0));
        assertEquals(10001, ((Order) next.getSerializableExtra("order")).getOrderRecordId());
    }

    @Test
    public void anSmsGoesOnlyToAMobileNumberNotTooOftenAndWithALogin() {
        RemoteAiOrderPrepareRecordActivity screen = prepare(order(10001, 0));
        int sent = Remote.of(SERVER).smsTexts().size();
        ((EditText) screen.findViewById(R.id.et_phoneNum)).setText("12912345678");
        click(screen.findViewById(R.id.btn_sendSms));
        assertNull(dialog());

        sendSms(screen, "13700001111");
        waitFor(() -> ShadowToast.showedToast("短信发送成功"));
        pass(60_000);
        // The screen's minute is up before the server's: the server refuses the second SMS.
        sendSms(screen, "13700001111");
        waitFor(() -> dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null);
        assertEquals("短信发送过于频繁，请稍后再试", dialogText(com.galreza.cv.R.id.tv_dialog_msg));
        // Exactly one SMS went out, and the button is enabled again because the refusal came from
        // the server.
        assertEquals(sent + 1, Remote.of(SERVER).smsTexts().size());
        assertTrue(screen.findViewById(R.id.btn_sendSms).isEnabled());
        click(dialog().findViewById(RIGHT));

        // With tokens revoked the send fails as a login timeout. Its confirm leads to the login
        // screen, and no SMS is added.
        SERVER.revokeTokens();
        sendSms(screen, "13700002222");
        waitFor(() -> "登录超时，请重新登录".equals(dialogText(com.galreza.cv.R.id.tv_dialog_msg)));
        click(dialog().findViewById(RIGHT));
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sent + 1, Remote.of(SERVER).smsTexts().size());
    }

    @Test
    public void theSceneIsLockedAndItsRoomOpened() {
        RemoteAiOrderChooseSituationActivity screen = scenes(order(10001, 0), true);
        // The first scene starts selected, and selecting another clears it.
        assertTrue(screen.findViewById(R.id.tv_situation1).isSelected());
        click(screen.findViewById(R.id.tv_situation3));
        assertFalse(screen.findViewById(R.id.tv_situation1).isSelected());
        click(screen.findViewById(com.galreza.cv.R.id.btn_confirm));
        Intent room = started(screen, RemoteVideoRoomActivity.class);
        // Scenes are counted from zero in the extra, so the third scene gives 2.
        assertEquals(2, room.getIntExtra("situation", -1));
        assertEquals(125, room.getIntExtra("rate", 0));
        RemoteRoomInfo info = (RemoteRoomInfo) room.getSerializableExtra("remoteRoomInfo");
        // The room info carries positive room and record ids, a non-empty signature and a web
        // link.
        assertTrue(info.getRoomId() > 0 && info.getRciId() > 0 && !info.getUserSig().isEmpty() && info.getWeChatUrl().startsWith("http"));
    }

    @Test
    public void aSceneMustFitTheOrderAndTheDevicesAndARecordingOrderIsTakenOverOnlyWhenConfirmed() {
        int logged = SERVER.log().size();
        RemoteAiOrderChooseSituationActivity denied = scenes(order(10001, 0), false);
        click(denied.findViewById(com.galreza.cv.R.id.btn_confirm));
        // Confirming without the permissions requests them. The denial is fed back by hand,
        // because nothing else answers the request in the test.
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> ShadowToast.showedToast("请前往打开相机和麦克风权限"));

        // Order 10001 has samePerson 0, so the default first scene is refused. Order 10002 has
        // samePerson 1, so the second scene is refused.
        RemoteAiOrderChooseSituationActivity notSame = scenes(order(10001, 0), true);
        click(notSame.findViewById(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> ShadowToast.showedToast("系统检测到投被保人不为同一人，请您重新选择正确的场景"));
        RemoteAiOrderChooseSituationActivity same = scenes(order(10002, 1), true);
        click(same.findViewById(R.id.tv_situation2));
        click(same.findViewById(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> ShadowToast.showedToast("系统检测到投被保人为同一人，请您重新选择正确的场景"));
        // Neither refused scene led to a successful selectScene call on the server.
        assertFalse(logFrom(logged).contains("[api] app/selectScene -> 0"));

        // The order is being recorded on another device.
        RemoteRoomInfo other = roomOf(context(), 10002, 1);
        List<String> log = log();
        // The two reports are made as another device would make them. Their listeners write the
        // callbacks into the log, so the waits know when each report has succeeded.
        EnterRoomSuccessHelper.config(context()).addListener(record(IEnterRoomSuccessListener.class, log)).enterRoomSuccess(other.getRciId());
        waitFor(() -> log.contains("onSuccess()"));
        StartRecordHelper.config(context()).addListener(record(IStartRecordListener.class, log)).startRecord(other.getRciId());
        waitFor(() -> log.contains("onSuccess(true)"));
        click(same.findViewById(R.id.tv_situation1));
        click(same.findViewById(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null);
        assertEquals("检测订单在双录录制中，是否强制终止，重新开始双录？", dialogText(com.galreza.cv.R.id.tv_dialog_msg));
        // Declining opens no room. Confirming again and taking the right button takes the order
        // over and opens the room with the first scene, index 0.
        click(dialog().findViewById(com.galreza.cv.R.id.btn_dialog_left));
        assertNull(opened(same, RemoteVideoRoomActivity.class));
        click(same.findViewById(com.galreza.cv.R.id.btn_confirm));
        waitFor(() -> dialogText(com.galreza.cv.R.id.tv_dialog_msg) != null);
        click(dialog().findViewById(RIGHT));
        Intent room = started(same, RemoteVideoRoomActivity.class);
        assertEquals(0, room.getIntExtra("situation", -1));
    }

    /** The screen of the class the app has opened (what else it opened is passed over), or null. */
    private static Intent opened(Activity screen, Class<?> next) {
        // Consumes queued intents until one of the wanted class appears; intents without a
        // component never match. Skipped intents are gone afterwards.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Intent started(Activity screen, Class<?> next) {
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda hand its result out.
        waitFor(() -> (intent[0] = opened(screen, next)) != null);
        return intent[0];
    }
}
