package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotO1 extends UintBase {
  protected SlotO1() {
    super(null);
  }
}
