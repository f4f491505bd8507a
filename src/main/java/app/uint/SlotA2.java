package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotA2 extends UintBase {
  protected SlotA2() {
    super(null);
  }
}
