package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotE2 extends UintBase {
  protected SlotE2() {
    super(null);
  }
}
