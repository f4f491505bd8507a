package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotK2 extends UintBase {
  protected SlotK2() {
    super(null);
  }
}
