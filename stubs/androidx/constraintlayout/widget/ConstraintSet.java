// Stand-in for androidx.constraintlayout's ConstraintSet (AAR only): the constraints of one state of a
// MotionLayout. The stand-in keeps no constraints; MotionLayout only tells the sets apart by their state.
package androidx.constraintlayout.widget;

public class ConstraintSet {
}
