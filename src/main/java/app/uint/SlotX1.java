package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotX1 extends UintBase {
  protected SlotX1() {
    super(null);
  }
}
