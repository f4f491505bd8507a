package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotE2 extends Uint {
  protected SlotE2() {
    super(null);
  }
}
