package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotT1 extends UintBase {
  protected SlotT1() {
    super(null);
  }
}
