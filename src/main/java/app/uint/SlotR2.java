package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotR2 extends Uint {
  protected SlotR2() {
    super(null);
  }
}
