package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotW1 extends UintBase {
  protected SlotW1() {
    super(null);
  }
}
