package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotL2 extends UintBase {
  protected SlotL2() {
    super(null);
  }
}
