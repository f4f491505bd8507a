package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotR2 extends UintBase {
  protected SlotR2() {
    super(null);
  }
}
