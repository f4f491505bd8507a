package app.uint;

import slotbase.UintBase;

/**
 * Every subclass constructs through here, which always passes null to UintBase.
 */
public abstract class SlotG2 extends UintBase {
  protected SlotG2() {
    super(null);
  }
}
