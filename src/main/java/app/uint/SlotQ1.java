package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotQ1 extends UintBase {
  protected SlotQ1() {
    super(null);
  }
}
