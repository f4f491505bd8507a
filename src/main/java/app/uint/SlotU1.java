package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotU1 extends UintBase {
  protected SlotU1() {
    super(null);
  }
}
