package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotC2 extends UintBase {
  protected SlotC2() {
    super(null);
  }
}
