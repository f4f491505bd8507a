package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotO2 extends UintBase {
  protected SlotO2() {
    super(null);
  }
}
