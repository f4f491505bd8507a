package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotR1 extends Uint {
  protected SlotR1() {
    super(null);
  }
}
