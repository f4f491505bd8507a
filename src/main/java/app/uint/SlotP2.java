package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotP2 extends UintBase {
  protected SlotP2() {
    super(null);
  }
}
