// Stand-in for the native ffmpeg binding com.galreza.ffmpeg.cmd.FfmpegCmdUtil (ffmpeg built for
// Android through JNI, which cannot run on the JVM). It runs the one command the app gives it,
// "ffmpeg -i <video> -i <audio> <options> <output>", as far as plain Java can: both inputs must be
// readable, non-empty files; the video input is copied to the output as it is (no audio track is
// muxed in); the listener hears the KB read from the inputs so far. 0 = done, 1 = failed.
package com.galreza.ffmpeg.cmd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FfmpegCmdUtil {
    public interface OnProgressListener {
        void onProgress(int pastKB);
    }

    private static volatile OnProgressListener sListener;

    public static void setListener(OnProgressListener listener) {
        sListener = listener;
    }

    public int exec(int argc, String[] argv) {
        List<File> inputs = new ArrayList<>();
        for (int i = 1; i < argc - 1; i++) {
            if ("-i".equals(argv[i])) {
                inputs.add(new File(argv[++i]));
            }
        }
        if (argc < 2 || inputs.size() != 2 || argv[argc - 1].startsWith("-")) {
            return 1;
        }
        File output = new File(argv[argc - 1]);
        for (File input : inputs) {
            if (!input.isFile() || input.length() == 0 || input.getAbsoluteFile().equals(output.getAbsoluteFile())) {
                return 1;
            }
        }
        long[] read = {0};
        try {
            try (InputStream in = new FileInputStream(inputs.get(1))) {
                copy(in, null, read);
            }
            try (InputStream in = new FileInputStream(inputs.get(0)); OutputStream out = new FileOutputStream(output)) {
                copy(in, out, read);
            }
            return 0;
        } catch (IOException e) {
            output.delete();
            return 1;
        }
    }

    private static void copy(InputStream in, OutputStream out, long[] read) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            if (out != null) {
                out.write(buffer, 0, len);
            }
            read[0] += len;
            OnProgressListener listener = sListener;
            if (listener != null) {
                listener.onProgress((int) (read[0] / 1024));
            }
        }
    }
}
