package com.galravo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galravo.base.business.token.StTokenManager;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;
import com.galravo.sdk.business.helper.VersionUpdateHelper;
import com.galravo.sdk.business.impl.ServiceImpl;
import com.galravo.sdk.business.listener.IVersionUpdateListener;
import com.galravo.sdk.util.AiOrderFileManager;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;
import stub.host.DeviceCamera;

/**
 * Shared by the screen tests: one backend stand-in for the test JVM, the app pointed at it by the
 * server address setting, and the waits a user's device gives (main looper, real background work).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final BackendServer SERVER = startServer();

    private static BackendServer startServer() {
        BackendServer server = BackendServer.start(0);
        System.setProperty("galravo.server.url", server.baseUrl());
        System.setProperty("galreza.cv.server.url", server.baseUrl());
        System.setProperty("galravo.ca.ocr.url", server.baseUrl() + "HWR/RecvServlet");
        return server;
    }

    /**
     * Logs the agent in as the login screen does: the token for the later calls and the user
     * whose orders the device keeps.
     */
    protected static void loginAs(String username, String password) {
        Context context = RuntimeEnvironment.getApplication();
        StTokenManager.init(context, new ServiceImpl(context).login(username, password, "device").getToken());
        StSharedPreferenceUtil.getInstance(context).setString("username", username);
    }

    /** The device's back camera, its recording profiles and the user's camera and microphone grant. */
    protected static void deviceCamera() {
        DeviceCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** The preview surface appears, as the window system would create it. */
    protected static void showPreview(View view) {
        SurfaceView surfaceView = findSurfaceView(view);
        SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
    }

    private static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurfaceView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The version check as the login screen runs it, keeping the resource package address and the md5s. */
    protected static void checkVersion() {
        boolean[] done = {false};
        VersionUpdateHelper.config(RuntimeEnvironment.getApplication()).addListener(new IVersionUpdateListener() {
            @Override
            public void getResourceInfo(String aiFileUrl, String aiFileMd5, String asrFileUrl, String asrFileMd5) {
                StSharedPreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setString("aiFileUrl", aiFileUrl);
                StSharedPreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setString("aiFileMd5", aiFileMd5);
                StSharedPreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setString("asrFileMd5", asrFileMd5);
            }

            @Override
            public void noUpdate() {
                done[0] = true;
            }

            @Override
            public void haveUpdate(String url, String md5) {
                done[0] = true;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(long code, String msg) {
                done[0] = true;
            }
        }).checkUpdate("device");
        waitFor(() -> done[0]);
    }

    /** An order as the server lists it. */
    protected static Order order(long orderRecordId, String customerName) {
        return new Order().setOrderRecordId(orderRecordId).setCustomerName(customerName).setProductName("安心人生终身寿险")
                .setOrderId("P" + orderRecordId).setCreateTime("2024-06-01 10:00:00").setOrderNoType(1).setRange("0").setShareFlag("0");
    }

    /** A finished take of the order: one big phase with one little phase (test resource take.json). */
    protected static Video take(long orderRecordId, long videoIndex) throws IOException {
        try (InputStream in = AppTest.class.getResourceAsStream("/take.json")) {
            return Video.json2Video(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .setOrderRecordId(orderRecordId).setVideoIndex(videoIndex);
        }
    }

    /**
     * A take recorded on this device, as the recording screen leaves it: the order's txt, the
     * take's txt and its video.
     */
    protected static void recordTake(Order order, Video video) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String id = String.valueOf(order.getOrderRecordId());
        AiOrderFileManager.getInstance().write2AiOrderTxtFile(context, id, order);
        AiOrderFileManager.getInstance().write2AiVideoTxtFile(context, id, video.getVideoIndex(), video);
        File file = AiOrderFileManager.getInstance().addFileInAiVideoDir(context, id, video.getVideoIndex(), "video.mp4");
        Files.write(file.toPath(), new byte[4096]);
    }

    /**
     * Runs the main looper, its clock going on as the device's does, while background work goes on,
     * until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The backend's log lines after the first {@code from}: what calls made since then added. */
    protected static List<String> logFrom(int from) {
        List<String> log = SERVER.log();
        return log.subList(from, log.size());
    }

    /** App time passes, as between two taps of a user. */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of a view of the dialog showing, or null when no dialog shows that view. */
    protected static String dialogText(int id) {
        Dialog dialog = dialog();
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    protected static void click(View view) {
        pass(600);
        assertTrue(view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
