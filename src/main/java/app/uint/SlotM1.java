package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotM1 extends Uint {
  protected SlotM1() {
    super(null);
  }
}
