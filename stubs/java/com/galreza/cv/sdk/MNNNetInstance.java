// Stand-in for the MNN inference engine's Java binding (MNNNetInstance, backed by the native MNN
// library, which cannot run here). Only the members the app calls. No native engine runs on the
// JVM, so createFromFile loads no model and answers null, as the binding does for a model it
// cannot load; it counts its calls so tests can tell whether the app ever tried to load a model.
package com.galreza.cv.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MNNNetInstance {
    private static final AtomicInteger CREATE_FROM_FILE_CALLS = new AtomicInteger();

    private MNNNetInstance() {
    }

    /**
     * @return the network of the model file; always null here, as no engine can load it
     */
    public static MNNNetInstance createFromFile(String fileName) {
        CREATE_FROM_FILE_CALLS.incrementAndGet();
        Log.e("MNNNetInstance", "no MNN engine on this host, model not loaded: " + fileName);
        return null;
    }

    /**
     * How often createFromFile has been called in this process.
     */
    public static int getCreateFromFileCount() {
        return CREATE_FROM_FILE_CALLS.get();
    }

    public Session createSession(Config config) {
        return new Session();
    }

    public void release() {
    }

    public static class Config {
        public int forwardType;
    }

    /**
     * The tensors of one session by name; null names the default input.
     */
    public static class Session {
        private final Map<String, Tensor> inputs = new HashMap<>();
        private final Map<String, Tensor> outputs = new HashMap<>();

        private Session() {
        }

        public Tensor getInput(String name) {
            return inputs.computeIfAbsent(String.valueOf(name), n -> new Tensor());
        }

        public Tensor getOutput(String name) {
            return outputs.computeIfAbsent(String.valueOf(name), n -> new Tensor());
        }

        /**
         * Without an engine nothing is computed: the outputs keep their data.
         */
        public void run() {
        }

        public void reshape() {
        }

        public void release() {
            inputs.clear();
            outputs.clear();
        }

        /**
         * A float tensor in NCHW order.
         */
        public static class Tensor {
            private int[] dimensions = {1, 3, 1, 1};
            private float[] data = new float[3];

            public int[] getDimensions() {
                return dimensions.clone();
            }

            public void reshape(int[] dims) {
                int size = 1;
                for (int d : dims) {
                    size *= Math.max(d, 1);
                }
                dimensions = dims.clone();
                data = new float[size];
            }

            /**
             * The tensor's own data; writes go into the tensor.
             */
            public float[] getFloatData() {
                return data;
            }
        }
    }
}
