package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotI2 extends UintBase {
  protected SlotI2() {
    super(null);
  }
}
