/*
 * Tests MnnHelperManager and RemoteMnnClassifierHelper. Results from identify arrive
 * asynchronously through a listener that appends to the results list, so each test waits on that
 * list's size after every frame. The first test shows that a refused model authentication (server
 * code 1001) blocks every detector: frames still return code -1 with no heads and no box, and no
 * model/info call or model load happens. The second test checks that the license box is attached
 * only for LICENSE_BACK once a license result is set. The third checks that the remote helper
 * reports no round after it is closed.
 */
package com.galravo.app.mnn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.galravo.app.AppTest;
import com.galravo.rtc2.SurfaceViewData;
import com.galreza.cv.classifier.ClassifierBox;
import com.galreza.cv.sdk.MNNNetInstance;
import com.galreza.cv.sdk.helper.MnnLicenseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MnnHelperManagerTest extends AppTest {
    /**
     * The listener from manager() fills this list with one entry per identified frame, in arrival
     * order, and JUnit gives each test a new instance, so it starts empty.
     */
    private final List<ClassifierResult> results = new ArrayList<>();

    @Test
    public void aModelNeverLoadsWithoutTheLicence() {
        // Counts refusals already in the server log, so the wait below only passes on a new
        // refusal caused by this manager.
        long authenticated = apiCalls("model/authenticate -> 1001");
        int loads = MNNNetInstance.getCreateFromFileCount();
        MnnHelperManager manager = manager();
        manager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_FRONT);
        waitFor(() -> apiCalls("model/authenticate -> 1001") > authenticated);
        // Gives any follow-on requests after the refusal time to reach the server log before the
        // counts are checked.
        pass(1000);

        for (int frame = 1; frame <= 3; frame++) {
            // The frame number is the unique identifier and frame × 1000 is the start time, so the
            // third result must carry 3 and 3000.
            manager.identify(frame, frame(), frame * 1000);
            // Copied into a new local because the lambda needs an effectively final value.
            int count = frame;
            waitFor(() -> results.size() == count);
        }
        for (ClassifierResult result : results) {
            assertEquals(-1, result.getResultCode());
            assertEquals(0, result.getHeadNumInScreen());
            assertFalse(result.isDoubleFaceInScreen());
            assertNull(result.getClassifierBox());
        }
        assertEquals(3, results.get(2).getUniqueIdentifier());
        assertEquals(3000, results.get(2).getStartTime());
        // The refusal kept every detector from asking for its model.
        assertEquals(0, apiCalls("model/info"));
        // No head detector was ever created.
        assertNull(manager.mHeadHelper);
        assertEquals(loads, MNNNetInstance.getCreateFromFileCount());
        manager.close();
    }

    @Test
    public void theLicenseBoxIsTakenOnlyWhenALicenseIsFoundInTheFrame() {
        MnnHelperManager manager = manager();
        // A license helper built on a throwaway activity replaces the manager's own, so the test
        // can seed its box map and license result.
        manager.mLicenseHelper = MnnLicenseHelper.init(Robolectric.buildActivity(Activity.class).setup().get(), null, null);
        ClassifierBox box = new ClassifierBox(0.2f, 0.3f, 0.6f, 0.7f);
        // A box left from a license seen in an earlier frame.
        manager.mLicenseHelper.getClassifierBoxHashMap().put(1, box);
        manager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.ID_CARD_FRONT);
        manager.identify(1, frame(), 0);
        waitFor(() -> results.size() == 1);
        // With ID_CARD_FRONT requested, the stored box must not be attached.
        assertNull(results.get(0).getClassifierBox());

        manager.setClassifierType(ClassifierType.DOUBLE_FACE_DETECTION, ClassifierType.LICENSE_BACK);
        manager.mLicenseHelper.setLicenseResult(1);
        manager.identify(2, frame(), 0);
        waitFor(() -> results.size() == 2);
        assertEquals(ClassifierCode.LICENSE_BACK.getValue(), results.get(1).getResultCode());
        // With LICENSE_BACK requested and a license result set, the very same stored box object
        // comes back with the LICENSE_BACK code.
        assertSame(box, results.get(1).getClassifierBox());
        manager.close();
    }

    @Test
    public void theRemoteHeadCountReportsNoRoundAfterItIsClosed() throws InterruptedException {
        // The helper is built on a throwaway activity, and onError throws so that a failed
        // classification fails the test.
        RemoteMnnClassifierHelper helper = new RemoteMnnClassifierHelper(Robolectric.buildActivity(Activity.class).setup().get());
        List<Boolean> rounds = new ArrayList<>();
        helper.setClassifierListener(new IRemoteClassifierListener() {
            @Override
            public void onResult(boolean visible) {
                rounds.add(visible);
            }

            @Override
            public void onError() {
                throw new AssertionError("frame not classified");
            }
        });
        Map<String, SurfaceViewData> frames = Collections.singletonMap("customer",
                new SurfaceViewData(false, new byte[64 * 48 * 3 / 2], 64, 48, 0, 0));
        helper.classifyBitmap(0, new HashMap<>(), frames);
        waitFor(() -> rounds.size() == 1);

        helper.close();
        helper.classifyBitmap(0, new HashMap<>(), frames);
        // Real time passes first and then the main looper runs, so a late round from a background
        // thread would have arrived before the count is checked.
        Thread.sleep(500);
        pass(100);
        assertEquals(1, rounds.size());
    }

    private MnnHelperManager manager() {
        // onError throws so that any failed frame fails the test instead of going unnoticed.
        MnnHelperManager manager = new MnnHelperManager(Robolectric.buildActivity(Activity.class).setup().get(), true);
        manager.setClassifierListener(new IClassifierListener() {
            @Override
            public void onResult(ClassifierResult result) {
                results.add(result);
            }

            @Override
            public void onRecognizeTimeCost(long timeCost) {
            }

            @Override
            public void onError() {
                throw new AssertionError("frame not classified");
            }
        });
        return manager;
    }

    /** A camera frame: two people would be here if a model could see them. */
    private static Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // One flat colour, so the frame has no real content to detect.
        bitmap.eraseColor(Color.rgb(180, 140, 120));
        return bitmap;
    }

    private static long apiCalls(String prefix) {
        // Counts server log lines that start with "[api] " plus the prefix, for example "[api]
        // model/authenticate -> 1001".
        return SERVER.log().stream().filter(line -> line.startsWith("[api] " + prefix)).count();
    }
}
