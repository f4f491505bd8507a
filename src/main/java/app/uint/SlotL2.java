package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotL2 extends Uint {
  protected SlotL2() {
    super(null);
  }
}
