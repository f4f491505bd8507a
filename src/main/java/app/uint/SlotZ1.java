package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotZ1 extends UintBase {
  protected SlotZ1() {
    super(null);
  }
}
