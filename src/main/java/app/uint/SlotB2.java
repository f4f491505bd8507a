package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotB2 extends UintBase {
  protected SlotB2() {
    super(null);
  }
}
