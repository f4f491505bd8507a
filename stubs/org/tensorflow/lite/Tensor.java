// Stand-in for TensorFlow Lite's Tensor (an AAR): a tensor of the model, by its name and shape.
package org.tensorflow.lite;

public final class Tensor {
    private final org.tensorflow.lite.schema.Tensor tensor;

    Tensor(org.tensorflow.lite.schema.Tensor tensor) {
        this.tensor = tensor;
    }

    public String name() {
        return tensor.name();
    }

    public int[] shape() {
        int[] shape = new int[tensor.shapeLength()];
        for (int i = 0; i < shape.length; i++) {
            shape[i] = tensor.shape(i);
        }
        return shape;
    }
}
