package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotF2 extends UintBase {
  protected SlotF2() {
    super(null);
  }
}
