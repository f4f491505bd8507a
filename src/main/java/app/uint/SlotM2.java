package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotM2 extends Uint {
  protected SlotM2() {
    super(null);
  }
}
