/*
 * Checks that DefaultFrameProcessor turns a frame and an optional face into the FaceCondition the
 * eight quality expressions decide, along with the quality value and face crop. It also tests the
 * ExpressionEvaluator rules those expressions rely on: precedence, associativity, unary minus,
 * custom operators, functions, constants, variables and the errors thrown for bad input. Each case
 * builds a new processor, so no state from an earlier frame carries over.
 */
package com.jallelor.sdk.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import org.robolectric.RuntimeEnvironment;

import com.jallelor.sdk.cameray.CameraConfig;
import com.jallelor.sdk.face.model.FaceFeature;
import com.jallelor.sdk.state.FaceCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameQualityTest {

    private static final QualityExpressions EXPRESSIONS = new QualityExpressions(
            "s > 0.5 | F £ 2", // too close
            "s < 0.2",         // too far
            "h(0.9) > 0.8",    // too bright
            "clamp(h(0.5) * 2, 0, 1)",
            "0", "p > 5", "p > 2", "i * 10");

    /**
     * Builds a Camera2 processor with a listener that ignores its calls and a supplier that
     * returns null.
     */
    private static DefaultFrameProcessor processor() {
        return new DefaultFrameProcessor(RuntimeEnvironment.getApplication(), CameraConfig.CAMERA2, EXPRESSIONS,
                new FrameProcessor.Listener() {
                    @Override public void onFaceValid(boolean valid) { }
                    @Override public void onReset() { }
                }, () -> null);
    }

    /** A 100 x 300 frame, white in its top 60 rows and grey (100) below. */
    private static Bitmap frame() {
        final Bitmap bitmap = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(100, 100, 100));
        for (int y = 0; y < 60; y++) for (int x = 0; x < 100; x++) bitmap.setPixel(x, y, Color.WHITE);
        return bitmap;
    }

    private static FaceFeature face(double size) {
        // The face box covers the whole 100 x 300 frame; only the size changes between cases.
        return new FaceFeature(new RectF(0, 0, 100, 300), size, null);
    }

    @Test
    public void framesGetTheFaceConditionTheServerExpressionsDecide() {
        assertEquals(FaceCondition.NO_FACE, processor().processFrame(frame(), null).getState());
        // 0.1 gives TOO_FAR and 0.7 gives TOO_CLOSE, on either side of the 0.2 and 0.5 limits in
        // the first two expressions. 0.3, used next, lies between them.
        assertEquals(FaceCondition.TOO_FAR, processor().processFrame(frame(), face(0.1)).getState());
        assertEquals(FaceCondition.TOO_CLOSE, processor().processFrame(frame(), face(0.7)).getState());
        // The face crop leaves out the white band above the inner face, so the frame is not too bright.
        final DefaultFrameProcessor ready = processor();
        assertEquals(FaceCondition.READY, ready.processFrame(frame(), face(0.3)).getState());
        // The expected quality is 100 / 255 × 2 ≈ 0.784. This is what the fourth expression yields
        // when h(0.5) reads the grey value 100, and it stays below the clamp's upper bound of 1.
        assertEquals(100 / 255.0 * 2, ready.getQuality(), 1e-9);
        // The crop keeps 180 of the frame's 300 rows.
        assertEquals(180, ready.getFaceCrop().getHeight());

        final Bitmap white = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // An all-white frame with the same face and size must come out too bright.
        assertEquals(FaceCondition.TOO_BRIGHT, processor().processFrame(white, face(0.3)).getState());

        // The face scale reaches the expressions as F.
        final DefaultFrameProcessor scaled = processor();
        scaled.setFaceScale(2f);
        assertEquals(FaceCondition.TOO_CLOSE, scaled.processFrame(frame(), face(0.3)).getState());
    }

    /**
     * Builds a fresh evaluator on each call, with a two-argument max function and '>' and '&'
     * operators. The two operators are registered with 10 and 5 in the same argument places, so
     * comparisons group before &. It also sets the constant A = 10 and the variables a = 2 and so
     * = 0.5.
     */
    private static double eval(String expression) throws ExpressionException {
        return new ExpressionEvaluator()
                .addFunction("max", (name, args) -> Math.max(args.next(), args.next()))
                .addOperator(new ExpressionEvaluator.Operator('>', 10, 10, 66, false, (a, s, b) -> a > b ? 1 : 0))
                .addOperator(new ExpressionEvaluator.Operator('&', 5, 5, 66, false, (a, s, b) -> a == 1 && b == 1 ? 1 : 0))
                .setConstant("A", 10)
                .setVariable("a", 2)
                .setVariable("so", 0.5)
                .evaluate(expression);
    }

    @Test
    public void evaluatorRules() throws ExpressionException {
        assertEquals(7, eval("1 + 2 * 3"), 0);
        assertEquals(9, eval("(1 + 2) * 3"), 0);
        // Powers group from the right: 3 ^ 2 = 9 first, then 2 ^ 9 = 512.
        assertEquals(512, eval("2 ^ 3 ^ 2"), 0);
        // Unary minus applies after ^, so the result is -(2 ^ 2) = -4.
        assertEquals(-4, eval("-2^2"), 0);
        assertEquals(-6, eval("-2*3"), 0);
        // Division groups from the left: (8 / 2) / 2 = 2.
        assertEquals(2, eval("8 / 2 / 2"), 0);
        // a + 1 > 2 is 3 > 2 = 1, and A > a is 10 > 2 = 1, so 1 & 1 = 1.
        assertEquals(1, eval("a + 1 > 2 & A > a"), 0);
        // a > 2 is 0, so the & gives 0.
        assertEquals(0, eval("a > 2 & 1"), 0);
        assertEquals(12.5, eval("A + a + so"), 0);
        // Function arguments are full expressions: max(2, 1 + 2) = 3.
        assertEquals(3, eval("max(a, 1 + 2)"), 0);
        // An unknown variable, the unset name E, an unclosed bracket, two operands without an
        // operator and an unknown function must each throw ExpressionException.
        assertThrows(ExpressionException.class, () -> eval("b + 1"));
        assertThrows(ExpressionException.class, () -> eval("E"));
        assertThrows(ExpressionException.class, () -> eval("(1 + 2"));
        assertThrows(ExpressionException.class, () -> eval("1 2"));
        assertThrows(ExpressionException.class, () -> eval("nope(1)"));
    }
}
