/*
 * Exercises CaHelper's signature pad under Robolectric, then saves what it returns with
 * SaveSignDataHelper, as the room screen does. Before each test a face-authentication hash is
 * fetched for the order. Its environment id and hash are later checked inside the signature
 * package and passed to the save. Each test shows the pad and draws a stroke by sending touch
 * events to the view tagged as the pad. It then presses the confirm or cancel view by tag and
 * reads the outcome from events and the saved fields.
 */
package com.galravo.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.galravo.rtc2.RemoteTestBase;
import com.galravo.sdk.business.helper.GetFaceAuthHashHelper;
import com.galravo.sdk.business.helper.SaveSignDataHelper;
import com.galravo.sdk.business.listener.IGetFaceAuthHashListener;
import com.galravo.sdk.business.listener.ISaveSignDataListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import cn.org.bjca.anysign.android.api.core.SignatureAPI;
import stub.backend.Remote;

public class CaHelperTest extends RemoteTestBase {
    private static final long ORDER = 10002;

    private Activity activity;
    /**
     * Holds "signed", "comment", "cancel" or "failure <msg>" as the CaHelper callback fires.
     */
    private final List<String> events = log();
    /**
     * Set by both the sign and the comment callbacks, so a test reads the result of whichever
     * fired last.
     */
    private Bitmap signature;
    private String signPackage;
    private String envId, faceHash;

    @Before
    public void setUp() {
        loginAs("agent01", "pass1357");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A separate log, so setUp's entries never count in the events size that the cancel test
        // checks.
        List<String> log = log();
        GetFaceAuthHashHelper.config(activity).addListener(new IGetFaceAuthHashListener() {
            @Override
            public void onSuccess(String env, String hash) {
                envId = env;
                faceHash = hash;
                log.add("ok");
            }

            @Override
            public void onLoginTimeout() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(long code, String msg) {
                // A failure is logged as its message, which never equals "ok", so the wait below
                // does not end on it.
                log.add(msg);
            }
        }).getFaceAuthHash(1, base64(face(), Base64.NO_WRAP), String.valueOf(ORDER));
        waitFor(() -> log.contains("ok"));
    }

    /** As the room screen makes it: the order's CA session with the callback that saves. */
    private CaHelper caHelper() {
        CaParams params = new CaParams();
        // With ORDER 10002 this gives "P10002_01", the orderId the signature package is checked
        // against.
        params.orderId = "P" + ORDER + "_01";
        params.certEncAlgc = "SM2";
        params.chanelNo = "100003";
        CaHelper helper = new CaHelper(activity, params);
        helper.addCallback(new CaHelper.ICaCallback() {
            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onSignSuccess(Bitmap signBitmap, String packageInfo) {
                signature = signBitmap;
                signPackage = packageInfo;
                events.add("signed");
            }

            @Override
            public void onFailure(String msg) {
                events.add("failure " + msg);
            }

            @Override
            public void onCommentSuccess(Bitmap commentBitmap, String packageInfo) {
                signature = commentBitmap;
                signPackage = packageInfo;
                events.add("comment");
            }
        });
        return helper;
    }

    private static Bitmap face() {
        // A 64 by 64 skin-coloured square with two circles drawn in the default paint, which fills
        // in black; it is the image sent for the face hash.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 200, 170));
        Paint paint = new Paint();
        canvas.drawCircle(20, 24, 5, paint);
        canvas.drawCircle(44, 24, 5, paint);
        return bitmap;
    }

    private static String base64(Bitmap bitmap, int flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 changes nothing. The face goes with NO_WRAP
        // and the signature with DEFAULT.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), flags);
    }

    /** The signer writes a stroke on the pad. */
    private static void write(Dialog dialog) {
        View pad = dialog.getWindow().getDecorView().findViewWithTag(SignatureAPI.TAG_PAD);
        // One stroke: down at (20, 40), a move to (80, 60) 50 ms later, and up at (140, 30) at 90
        // ms, all sharing the down time t.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 140, 30, 0));
    }

    private static void press(Dialog dialog, String tag) {
        dialog.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** Saves it as the room screen's callback does; returns the outcome logged. */
    private String save(int type, String env, String pkg) {
        List<String> log = log();
        SaveSignDataHelper.config(activity).addListener(record(ISaveSignDataListener.class, log))
                .saveSignData(1, type, String.valueOf(ORDER), env, base64(signature, Base64.DEFAULT), pkg, "110101198001010010", "P" + ORDER);
        // Ends on the first terminal callback, so the last entry is "onSuccess()" or
        // "onFailure(code, msg)" in the recorder's format.
        waitFor(() -> log.stream().anyMatch(e -> e.startsWith("onSuccess") || e.startsWith("onFailure")));
        return log.get(log.size() - 1);
    }

    @Test
    public void theSignerSignsOnThePadAndTheSignatureIsSaved() throws Exception {
        caHelper().addSignerAndShow(1, "营销员签名", "王建国", "110101198001010010", "营销员签名", faceHash);
        Dialog pad = dialog();
        assertNotNull(pad);
        write(pad);
        press(pad, SignatureAPI.TAG_CONFIRM);
        waitFor(() -> events.contains("signed"));
        // Confirming a written pad closes the dialog.
        assertEquals(null, dialog());
        JSONObject request = new JSONObject(signPackage);
        assertEquals("P10002_01", request.getString("orderId"));
        JSONObject signer = request.getJSONArray("signers").getJSONObject(0);
        assertEquals("王建国", signer.getString("name"));
        // The first evidence entry ends with a colon and the face hash obtained in setUp.
        assertTrue(signer.getJSONArray("evidence").getString(0).endsWith(":" + faceHash));
        // A signature bitmap is 200 wide, against 570 for a comment in the third test.
        assertEquals(200, signature.getWidth());

        assertEquals("onSuccess()", save(1, envId, signPackage));
        // The server lists the save under "1/1/" followed by the environment id.
        assertTrue(Remote.of(SERVER).savedSignatures(ORDER).contains("1/1/" + envId));
    }

    @Test
    public void cancellingOrConfirmingAnEmptyPadSavesNothing() {
        CaHelper helper = caHelper();
        helper.addSignerAndShow(1, "营销员签名", "王建国", "110101198001010010", "营销员签名", faceHash);
        // Confirming with nothing written shows the toast and leaves the pad open.
        press(dialog(), SignatureAPI.TAG_CONFIRM);
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog());
        press(dialog(), SignatureAPI.TAG_CANCEL);
        waitFor(() -> events.contains("cancel"));
        assertEquals(null, dialog());
        // Only "cancel" was recorded, so no sign, comment or failure callback fired.
        assertEquals(1, events.size());
    }

    @Test
    public void aRiskCopyNeedsNoPackageButASignatureNeedsItAndAFaceEnvelope() {
        caHelper().addCommentAndShow(1, "营销员签名", "王建国", "110101198001010010", "营销员签名", "本人已阅读保险条款", faceHash);
        write(dialog());
        press(dialog(), SignatureAPI.TAG_CONFIRM);
        waitFor(() -> events.contains("comment"));
        // A comment returns an empty package string.
        assertEquals("", signPackage);
        assertEquals(570, signature.getWidth());

        // Type 1 with an empty package is refused. Type 6 is refused with an environment id the
        // face check never issued, and accepted with the real one and the same empty package.
        assertEquals("onFailure(1, 签名数据包无效)", save(1, envId, ""));
        assertEquals("onFailure(1, 签名环境不存在，请先完成人脸识别)", save(6, "ENV-forged", ""));
        assertEquals("onSuccess()", save(6, envId, ""));
    }
}
