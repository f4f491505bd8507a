package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotV1 extends UintBase {
  protected SlotV1() {
    super(null);
  }
}
