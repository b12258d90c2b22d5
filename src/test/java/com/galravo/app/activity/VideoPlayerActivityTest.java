/*
 * Tests VideoPlayerActivity, which is opened with an order record id and a video index as extras.
 * After logging in and recording a take, the player must load a video path ending in
 * orderRecordId/videoIndex/video.mp4 and list the take's transcript. Tapping a transcript line
 * must seek the video and start playback. With no recorded take, the screen shows a toast and
 * finishes.
 */
package com.galravo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravo.app.AppTest;
import com.galravo.zxbc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VideoPlayerActivityTest extends AppTest {

    /**
     * Both values go in as long extras, and the activity is set up through resume before it is
     * returned.
     */
    private static VideoPlayerActivity open(long orderRecordId, long videoIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("orderRecordId", orderRecordId).putExtra("videoIndex", videoIndex);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheTakeWithItsTranscriptAndSeeksToATappedLine() throws Exception {
        loginAs("agent01", "pass1357");
        recordTake(order(10003, "赵敏"), take(10003, 3000L));

        VideoPlayerActivity activity = open(10003, 3000L);
        RecyclerView transcript = activity.findViewById(R.id.recyclerView);
        // Lets the transcript load before the adapter is read.
        pass(100);
        // This take has two transcript rows, and row 1 is the line checked below.
        assertEquals(2, transcript.getAdapter().getItemCount());
        TextView line = transcript.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_content);
        assertEquals("告知：请确认投保信息", line.getText().toString());

        VideoView videoView = activity.findViewById(R.id.videoView);
        assertTrue(shadowOf(videoView).getVideoPath().endsWith("10003/3000/video.mp4"));
        transcript.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping row 1 must seek the video to 5000 ms.
        assertEquals(5000, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void missingTakeClosesTheScreen() {
        loginAs("agent01", "pass1357");
        // Order 10004 has no recorded take in this test, so opening it must fail on the file path.
        VideoPlayerActivity activity = open(10004, 1L);
        assertEquals("文件路径异常", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
