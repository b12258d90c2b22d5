// Part of the stand-in for the app's backend server: speech. order/tts/v3 reads an order's phases
// out as a zip of audio clips; the AI resource package (model and ASR file) that
// app/version/update names is built here too.
package stub.backend;

import static stub.backend.BackendServer.fail;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Speech endpoints; called only under the BackendServer lock. */
final class Speech {
    /** The names the app looks for in its unpacked resource folder (StAiResourceFileManager). */
    static final String MODEL_FILE = "model.tflite", ASR_FILE = "asr.bin";
    private static final List<Integer> RATES = List.of(75, 100, 125);
    private static final double CHARS_PER_SECOND = 4.5; // read-out speed at rate 100

    // One MPEG-2 Layer III frame, 16 kHz mono 8 kbit/s: a 4-byte header, then side info and main
    // data all zero (silence). 36 bytes, 576 samples = 36 ms.
    private static final byte[] MP3_FRAME = new byte[36];
    private static final int MP3_FRAME_MS = 36;

    static {
        MP3_FRAME[0] = (byte) 0xFF;
        MP3_FRAME[1] = (byte) 0xF3;
        MP3_FRAME[2] = (byte) 0x18;
        MP3_FRAME[3] = (byte) 0xC4;
    }

    private final Orders orders;

    Speech(BackendServer server, Orders orders) {
        this.orders = orders;
        server.route("order/tts/v3", this::tts);
    }

    /**
     * The order's phases read out, each little phase's text cut into sentences, one clip a
     * sentence: "<littlePhaseMp3Name>_<i>.mp3", i = 0, 1, ... The clips last as long as reading
     * the sentence at the rate takes.
     */
    private Object tts(BackendServer.Call c) throws IOException {
        c.user();
        long id;
        long beginTime;
        try {
            id = c.json().getLong("orderRecordId");
            beginTime = c.json().getLong("recordingBeginTime");
        } catch (JSONException e) {
            throw new BackendServer.ApiException(BackendServer.BAD_REQUEST, "参数错误：orderRecordId/recordingBeginTime");
        }
        int rate = c.num("rate");
        if (orders.state(id) == null) {
            throw fail("订单不存在");
        }
        if (!RATES.contains(rate)) {
            throw fail("语速参数错误");
        }
        if (beginTime <= 0) {
            throw fail("录制开始时间错误");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Map<String, String> remote = Remote.readOut(id, beginTime);
            for (Map.Entry<String, String> phase : (remote != null ? remote : ttsPhases(id)).entrySet()) {
                List<String> sentences = sentences(phase.getValue());
                for (int i = 0; i < sentences.size(); i++) {
                    zip.putNextEntry(new ZipEntry(phase.getKey() + "_" + i + ".mp3"));
                    zip.write(silence(sentences.get(i).length() * 100_000 / (CHARS_PER_SECOND * rate)));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The order's phases that are read out: littlePhaseMp3Name → text, the little phases of the
     * order's phase content (order/phase/content/v3, see Phases).
     */
    static Map<String, String> ttsPhases(long orderRecordId) {
        return Phases.readOut(orderRecordId);
    }

    /** The text cut after each 。！？；!?; (the rest, if any, is the last sentence). */
    private static List<String> sentences(String text) {
        List<String> sentences = new ArrayList<>();
        for (String s : text.split("(?<=[。！？；!?;])")) {
            if (!s.isBlank()) {
                sentences.add(s.trim());
            }
        }
        return sentences;
    }

    private static byte[] silence(double millis) {
        int frames = (int) Math.max(1, Math.ceil(millis / MP3_FRAME_MS));
        byte[] clip = new byte[frames * MP3_FRAME.length];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(MP3_FRAME, 0, clip, f * MP3_FRAME.length, MP3_FRAME.length);
        }
        return clip;
    }

    /** The resource package: a zip of the model and the ASR file (a null one is left out). */
    static byte[] resourcePackage(byte[] modelFile, byte[] asrFile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (modelFile != null) {
                zip.putNextEntry(new ZipEntry(MODEL_FILE));
                zip.write(modelFile);
            }
            if (asrFile != null) {
                zip.putNextEntry(new ZipEntry(ASR_FILE));
                zip.write(asrFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
