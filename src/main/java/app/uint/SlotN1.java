package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotN1 extends UintBase {
  protected SlotN1() {
    super(null);
  }
}
