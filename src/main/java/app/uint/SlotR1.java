package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotR1 extends UintBase {
  protected SlotR1() {
    super(null);
  }
}
