package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotP1 extends UintBase {
  protected SlotP1() {
    super(null);
  }
}
