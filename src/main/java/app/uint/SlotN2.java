package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotN2 extends UintBase {
  protected SlotN2() {
    super(null);
  }
}
