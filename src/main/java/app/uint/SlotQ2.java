package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotQ2 extends Uint {
  protected SlotQ2() {
    super(null);
  }
}
