package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotS1 extends UintBase {
  protected SlotS1() {
    super(null);
  }
}
