package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotJ2 extends UintBase {
  protected SlotJ2() {
    super(null);
  }
}
