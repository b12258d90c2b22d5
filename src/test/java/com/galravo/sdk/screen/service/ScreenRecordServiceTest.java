/*
 * Runs ScreenRecordService and STCodecRecordService under Robolectric, with shadowed recorder and
 * encoder classes standing in for the device's hardware. consent() builds the result data of a
 * granted capture from a proxy projection that logs each method called on it. setUp registers a
 * receiver that collects the three record.screen broadcasts. The tests count displays to follow
 * the virtual display being created and released. They also read the output file to check what was
 * recorded.
 */
package com.galravo.sdk.screen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import com.galravo.app.AppTest;
import com.galravo.app.utils.STIntentHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stub.host.DeviceEncoder;
import stub.host.DeviceMediaRecorder;

/**
 * The screen recording services as the recording screens bind them, with the test as the device:
 * the user's capture consent, the system's projection, its recorder and its video encoder.
 */
@Config(shadows = {DeviceMediaRecorder.class, DeviceEncoder.class})
public class ScreenRecordServiceTest extends AppTest {
    // Method names called on the proxy projection, in call order; the recording test looks for
    // "stop".
    private final List<String> projectionCalls = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private File video;

    /** The user's "start now" on the capture consent: the result data carries the projection. */
    private Intent consent() {
        // Answers every call with true for boolean, 0 for int and null otherwise, which is enough
        // for the service to carry on.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    projectionCalls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder token = new Binder();
        // attachInterface makes queryLocalInterface on the binder return the proxy, so
        // IMediaProjection.Stub.asInterface hands the service the proxy itself.
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        video = new File(context.getFilesDir(), "screen.mp4");
        // The file starts empty, so the failure test can assert that its length stays 0.
        video.createNewFile();
        IntentFilter filter = new IntentFilter();
        filter.addAction("record.screen.error");
        filter.addAction("record.screen.success");
        filter.addAction("record.screen.start");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private int displays() {
        return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length;
    }

    @Test
    public void theScreenIsRecordedIntoTheTakeUntilTheScreenUnbinds() {
        // starts is a static counter that survives between tests, so the test waits for it to rise
        // above this snapshot.
        int starts = DeviceMediaRecorder.starts;
        Intent intent = ScreenRecordService.newScreenRecordService(context, Activity.RESULT_OK, consent(),
                video.getAbsolutePath(), false);
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, intent)
                .create().bind();
        // Recording counts as started once the display count reaches 3 and the recorder has
        // started.
        waitFor(() -> displays() == 3 && DeviceMediaRecorder.starts > starts);
        // The time passed here is why the recorded duration must be at least 5000 ms.
        pass(5000);
        // Unbinding ends the recording; the display count falls back to 1 once the virtual display
        // is released.
        service.unbind();
        waitFor(() -> displays() == 1);

        assertTrue(video.length() > 0);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getAbsolutePath());
        assertTrue(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) >= 5000);
        assertTrue(projectionCalls.contains("stop"));
        // A successful take sends none of the three actions.
        assertEquals(0, broadcasts.size());
    }

    @Test
    public void withoutConsentNothingIsRecordedAndTheFailureIsAnnouncedOnce() {
        // A cancelled consent comes with null data, so there is no projection to record from.
        Intent intent = ScreenRecordService.newScreenRecordService(context, Activity.RESULT_CANCELED, null,
                video.getAbsolutePath(), false);
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, intent)
                .create().bind();
        waitFor(() -> !broadcasts.isEmpty());
        service.unbind();
        // Time passed after the unbind gives a second error broadcast the chance to appear before
        // the count is checked.
        pass(1000);
        assertEquals(1, broadcasts.size());
        assertEquals("record.screen.error", broadcasts.get(0).getAction());

        broadcasts.clear();
        // The codec service is built through STIntentHelper from an activity and is held to the
        // same single-error rule.
        intent = STIntentHelper.getSTCodecRecordService(Robolectric.setupActivity(Activity.class),
                Activity.RESULT_CANCELED, null, video.getAbsolutePath(), video.getAbsolutePath(), false, false);
        ServiceController<STCodecRecordService> codec = Robolectric.buildService(STCodecRecordService.class, intent)
                .create().bind();
        waitFor(() -> !broadcasts.isEmpty());
        codec.unbind();
        pass(1000);
        try {
            // A real sleep between the two passes lets work outside the test's time control post a
            // late broadcast before the count is taken.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        pass(1000);

        assertEquals(1, broadcasts.size());
        assertEquals("record.screen.error", broadcasts.get(0).getAction());
        // Only the default display remains, and nothing was written to the take.
        assertEquals(1, displays());
        assertEquals(0, video.length());
    }
}
