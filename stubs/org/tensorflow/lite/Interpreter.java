// Stand-in for TensorFlow Lite's Interpreter (an AAR over a native engine). It reads the model's
// tensors and signatures from its flatbuffer, but computes each output from the input image instead
// of running the graph: an output of 8 values gets the corners of the bright quadrilateral in the
// image (x, y normalized to 0..1, in the order top left, top right, bottom right, bottom left; zeros
// when the image shows none), any other output the brightness histogram of the image over its length.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;

import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.SignatureDef;
import org.tensorflow.lite.schema.SubGraph;

public final class Interpreter implements AutoCloseable {
    public static class Options {
        boolean cancellable;

        /**
         * Ignored in this stub; the TensorFlow Lite Interpreter runs its multithreaded operations
         * on this many threads.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setCancellable(boolean allow) {
            cancellable = allow;
            return this;
        }
    }

    private final Model model;
    private final SubGraph graph;
    private final boolean cancellable;
    private volatile boolean cancelled;
    private boolean closed;

    public Interpreter(ByteBuffer modelBuffer, Options options) {
        ByteBuffer buffer = modelBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        model = Model.getRootAsModel(buffer);
        if (model.subgraphsLength() == 0) {
            throw new IllegalArgumentException("The model has no subgraph");
        }
        graph = model.subgraphs(0);
        cancellable = options.cancellable;
    }

    public int getOutputTensorCount() {
        return graph.outputsLength();
    }

    public Tensor getOutputTensor(int outputIndex) {
        return new Tensor(graph.tensors(graph.outputs(outputIndex)));
    }

    public String[] getSignatureOutputs(String signatureKey) {
        SignatureDef signature = signature(signatureKey);
        String[] names = new String[signature.outputsLength()];
        for (int i = 0; i < names.length; i++) {
            names[i] = signature.outputs(i).name();
        }
        return names;
    }

    public Tensor getOutputTensorFromSignature(String outputName, String signatureKey) {
        SignatureDef signature = signature(signatureKey);
        for (int i = 0; i < signature.outputsLength(); i++) {
            if (signature.outputs(i).name().equals(outputName)) {
                return new Tensor(graph.tensors((int) signature.outputs(i).tensorIndex()));
            }
        }
        throw new IllegalArgumentException("No output " + outputName + " in signature " + signatureKey);
    }

    private SignatureDef signature(String signatureKey) {
        for (int i = 0; i < model.signatureDefsLength(); i++) {
            if (model.signatureDefs(i).signatureKey().equals(signatureKey)) {
                return model.signatureDefs(i);
            }
        }
        throw new IllegalArgumentException("No signature " + signatureKey);
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        if (cancelled) {
            throw new IllegalStateException("Internal error: Client requested cancellation.");
        }
        Tensor input = new Tensor(graph.tensors(graph.inputs(0)));
        int[] shape = input.shape();
        int height = shape[1];
        int width = shape[2];
        // Only the first input is read, and only as a ByteBuffer; the library also takes Java
        // arrays as inputs.
        float[] brightness = brightness((ByteBuffer) inputs[0], width * height);
        // An empty output map does nothing here, whereas the library throws
        // IllegalArgumentException.
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            // Only float[] and float[][] outputs work here, the latter filled in its first row
            // alone; the library fills any array or buffer matching the output tensor.
            float[] values = output.getValue() instanceof float[][] ? ((float[][]) output.getValue())[0] : (float[]) output.getValue();
            if (values.length == 8) {
                corners(brightness, width, height, values);
            } else {
                histogram(brightness, values);
            }
        }
    }

    /** The mean of the three float channels of each pixel. */
    private static float[] brightness(ByteBuffer input, int pixels) {
        // A buffer larger than the input tensor passes this check; the library throws whenever the
        // byte counts differ.
        if (input.capacity() < pixels * 12) {
            throw new IllegalArgumentException("The input holds " + input.capacity() + " bytes, the model takes " + pixels * 12);
        }
        ByteBuffer floats = input.duplicate().order(ByteOrder.nativeOrder());
        float[] brightness = new float[pixels];
        for (int i = 0; i < pixels; i++) {
            brightness[i] = (floats.getFloat(i * 12) + floats.getFloat(i * 12 + 4) + floats.getFloat(i * 12 + 8)) / 3f;
        }
        return brightness;
    }

    private static void corners(float[] brightness, int width, int height, float[] out) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float value : brightness) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        java.util.Arrays.fill(out, 0f);
        if (max - min < 0.2f * Math.max(max, 1e-6f)) {
            return;
        }
        float threshold = (min + max) / 2f;
        // extremes of x + y and x - y among the bright pixels
        int[] best = new int[8];
        int[] score = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (brightness[y * width + x] <= threshold) continue;
                if (x + y < score[0]) { score[0] = x + y; best[0] = x; best[1] = y; }
                if (x - y > score[1]) { score[1] = x - y; best[2] = x; best[3] = y; }
                if (x + y > score[2]) { score[2] = x + y; best[4] = x; best[5] = y; }
                if (y - x > score[3]) { score[3] = y - x; best[6] = x; best[7] = y; }
            }
        }
        for (int i = 0; i < 8; i += 2) {
            out[i] = (best[i] + 0.5f) / width;
            out[i + 1] = (best[i + 1] + 0.5f) / height;
        }
    }

    private static void histogram(float[] brightness, float[] out) {
        java.util.Arrays.fill(out, 0f);
        for (float value : brightness) {
            int bin = Math.min(out.length - 1, Math.max(0, (int) (value * out.length)));
            out[bin] += 1f / brightness.length;
        }
    }

    public void setCancelled(boolean cancelled) {
        if (!cancellable) {
            throw new IllegalStateException("Cannot cancel the inference: the interpreter was not created cancellable.");
        }
        this.cancelled = cancelled;
    }

    @Override
    public void close() {
        // Only marks the stub closed; the library also releases its native interpreter.
        closed = true;
    }
}
