package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotM1 extends UintBase {
  protected SlotM1() {
    super(null);
  }
}
