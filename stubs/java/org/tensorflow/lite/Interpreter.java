// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite, an Android library
// whose native runtime does not load on the JVM). Only the members the app calls. Without the
// runtime no model can be built, so the constructor refuses every model as the real one refuses
// a model it cannot load.
package org.tensorflow.lite;

import java.nio.MappedByteBuffer;
import java.util.Map;

public final class Interpreter {

    public static class Options {
    }

    public Interpreter(MappedByteBuffer modelBuffer, Options options) {
        throw new IllegalArgumentException("TensorFlow Lite runtime not available on this host");
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        throw new IllegalStateException("Interpreter has no model");
    }

    public void close() {
    }
}
