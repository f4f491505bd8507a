package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotM2 extends UintBase {
  protected SlotM2() {
    super(null);
  }
}
