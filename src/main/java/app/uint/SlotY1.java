package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotY1 extends UintBase {
  protected SlotY1() {
    super(null);
  }
}
