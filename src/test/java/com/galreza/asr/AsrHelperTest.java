/*
 * Exercises AsrHelper as the recording screens use it: loading a model file while reporting load
 * events, listening for an accept word and a reject word, and reporting answers through either
 * callback style. AsrEngine.hear feeds recognised text as if spoken, and the static match covers
 * the word rules on their own. Every helper load() creates is kept in helpers, so @After can stop
 * listening even when a test fails before stopping. A second startAsrService replaces the first,
 * and a failed load makes startAsrService report failure without listening.
 */
package com.galreza.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.galravo.app.AppTest;
import com.galreza.asr.engine.AsrEngine;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AsrHelperTest extends AppTest {
    private final List<AsrHelper> helpers = new ArrayList<>();

    /** No engine of this test listens on into the next one. */
    @After
    public void stopListening() {
        helpers.forEach(AsrHelper::stopAsrService);
    }

    /** The ASR helper as the recording screens set it up, its model loaded from the file; the load events in events. */
    private AsrHelper load(File asrFile, List<String> events) {
        Context context = RuntimeEnvironment.getApplication();
        // config starts the load; load() blocks until either terminal event, so callers see the
        // full event list.
        AsrHelper helper = AsrHelper.config(context, asrFile).addAsrLoadListener(new IAsrLoadListener() {
            @Override
            public void isAsrLoadStart() {
                events.add("start");
            }

            @Override
            public void asrLoadingProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void isAsrLoadSuccess() {
                events.add("success");
            }

            @Override
            public void isAsrLoadFailed() {
                events.add("failed");
            }
        });
        waitFor(() -> events.contains("success") || events.contains("failed"));
        helpers.add(helper);
        return helper;
    }

    private AsrHelper loaded() throws Exception {
        File asrFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "asr.bin");
        // A 100,000-byte file of zeros is enough for the load to succeed here.
        Files.write(asrFile.toPath(), new byte[100_000]);
        List<String> events = new ArrayList<>();
        AsrHelper helper = load(asrFile, events);
        assertEquals("start", events.get(0));
        // The last two events must be "progress 100" followed by "success".
        assertEquals(List.of("progress 100", "success"), events.subList(events.size() - 2, events.size()));
        return helper;
    }

    @Test
    public void anAskAnswerHeardAsTheAcceptWordIsAcceptedAsTheRejectWordRejectedAndSilenceIsNoAnswer() throws Exception {
        AsrHelper asr = loaded();
        List<String> answers = new ArrayList<>();
        asr.startAsrService("A", "B", (isAccept, answer) -> answers.add(isAccept + " " + answer));
        assertTrue(asr.isAsring());

        AsrEngine.hear("");
        // Neither empty text nor a phrase without either word yields an answer, even after time
        // passes.
        AsrEngine.hear("嗯，好的");
        pass(1000);
        assertEquals(List.of(), answers);

        AsrEngine.hear("B");
        AsrEngine.hear("我选Ａ。");
        waitFor(() -> answers.size() == 2);
        // The reject word gives false; the full-width Ａ counts as A and gives true. The heard text
        // is passed on unchanged.
        assertEquals(List.of("false B", "true 我选Ａ。"), answers);

        asr.stopAsrService();
        assertFalse(asr.isAsring());
        // Once stopped, heard text reaches no callback.
        AsrEngine.hear("A");
        pass(1000);
        assertEquals(2, answers.size());
    }

    @Test
    public void theLongerWordIsLookedForFirstLettersMustStandApartAndBothWordsAreNoAnswer() {
        // The text holds both 同意 and 不同意, so the longer reject word is looked for first and wins.
        assertEquals(AsrHelper.REJECT, AsrHelper.match("我不同意", "同意", "不同意"));
        assertEquals(AsrHelper.ACCEPT, AsrHelper.match("同意！", "同意", "不同意"));
        // The B inside BYE is not a standalone letter, so it does not count.
        assertEquals(AsrHelper.NO_ANSWER, AsrHelper.match("OK BYE", "A", "B"));
        // Case is ignored: a standalone lowercase a is the accept word.
        assertEquals(AsrHelper.ACCEPT, AsrHelper.match("ok, a", "A", "B"));
        // Hearing both words is no answer.
        assertEquals(AsrHelper.NO_ANSWER, AsrHelper.match("A还是B", "A", "B"));
    }

    @Test
    public void aNewListeningReplacesTheOldOneAndDropsItsPendingAnswer() throws Exception {
        AsrHelper asr = loaded();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        asr.startAsrService("A", "B", (isAccept, answer) -> first.add(answer));
        AsrEngine.hear("A");
        // The first listening has a pending "A" here, but starting again drops it, so first stays
        // empty.
        asr.startAsrService("是", "否", (isAccept, answer) -> second.add(isAccept + " " + answer));
        // A is not a word of the new listening, so only "是的" is answered.
        AsrEngine.hear("A");
        AsrEngine.hear("是的");
        waitFor(() -> second.size() == 1);
        assertEquals(List.of(), first);
        assertEquals(List.of("true 是的"), second);
    }

    @Test
    public void theRemoteRoomHearsTheAcceptedTextOrAnEmptyMessageOnTheRecognitionThread() throws Exception {
        AsrHelper asr = loaded();
        List<String> messages = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        // With this callback an accepted answer arrives as its text and a rejected one as an empty
        // message.
        asr.startAsrService("A", "B", new AsrTaskMessageCallback() {
            @Override
            public void onSuccess(String message) {
                messages.add(message);
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                messages.add("failure " + message);
            }
        });
        Thread microphone = new Thread(() -> {
            AsrEngine.hear("A");
            AsrEngine.hear("b");
        });
        microphone.start();
        // The messages are checked right after join, with no waiting, so both callbacks ran on the
        // microphone thread, not the main looper.
        microphone.join();
        assertEquals(List.of("A", ""), messages);
        assertEquals(List.of(false, false), onMain);
    }

    @Test
    public void withoutAModelFileTheLoadFailsAndTheRemoteRoomIsToldItCannotListen() {
        List<String> events = new ArrayList<>();
        // A null file gives only "start" then "failed", with no progress.
        AsrHelper asr = load(null, events);
        assertEquals(List.of("start", "failed"), events);
        List<String> failures = new ArrayList<>();
        asr.startAsrService("A", "B", new AsrTaskMessageCallback() {
            @Override
            public void onSuccess(String message) {
                failures.add("success " + message);
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                failures.add(message);
            }
        });
        // Starting without a model reports this message through onFailure and leaves the helper
        // not listening.
        assertEquals(List.of("语音模型未加载"), failures);
        assertFalse(asr.isAsring());
    }
}
