package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotD2 extends UintBase {
  protected SlotD2() {
    super(null);
  }
}
