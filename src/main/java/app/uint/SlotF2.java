package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotF2 extends Uint {
  protected SlotF2() {
    super(null);
  }
}
