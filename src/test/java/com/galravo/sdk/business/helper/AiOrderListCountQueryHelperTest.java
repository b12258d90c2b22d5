/*
 * Checks the order-count query against two orders recorded on the device. The counts are compared
 * in the listener's order: wait to record, wait to upload, wait to audit, rejected, completed and
 * revoked. After the query, the device keeps its copy of 10005 but no longer holds 10301.
 */
package com.galravo.sdk.business.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galravo.app.AppTest;
import com.galravo.sdk.business.listener.IAiOrderListCountQueryListener;
import com.galravo.sdk.util.AiOrderFileManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AiOrderListCountQueryHelperTest extends AppTest {

    @Test
    public void countsByStateWithTheDeviceOrdersAndDropsTheOnesTheServerNoLongerWaitsFor() throws Exception {
        loginAs("agent01", "pass1357");
        recordTake(order(10005, "周婷"), take(10005, 1000L));
        recordTake(order(10301, "杜鹃"), take(10301, 2000L));

        // A one-element array lets the listener hand back the counts; the empty onFailure leaves
        // it null.
        int[][] counts = new int[1][];
        AiOrderListCountQueryHelper.config(RuntimeEnvironment.getApplication())
                .addListener(new IAiOrderListCountQueryListener() {
                    @Override
                    public void onSuccess(int wait2Record, int wait2Upload, int wait2Audit, int rejected, int completed, int revoked) {
                        counts[0] = new int[]{wait2Record, wait2Upload, wait2Audit, rejected, completed, revoked};
                    }

                    @Override
                    public void onLoginTimeout() {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(long code, String msg) {
                    }
                }).queryAiOrderListCount();
        waitFor(() -> counts[0] != null);

        assertArrayEquals(new int[]{24, 1, 12, 3, 3, 2}, counts[0]);
        // Order 10005 stays in the device store, while 10301 is gone from it.
        assertNotNull(AiOrderFileManager.getInstance().queryAiOrder("agent01", "10005"));
        assertNull(AiOrderFileManager.getInstance().queryAiOrder("agent01", "10301"));
    }
}
