package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotQ2 extends UintBase {
  protected SlotQ2() {
    super(null);
  }
}
