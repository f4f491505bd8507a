package app.uint;

import org.web3j.abi.datatypes.Uint;

/**
 * Every subclass constructs through here, which always passes null to Uint.
 */
public abstract class SlotG2 extends Uint {
  protected SlotG2() {
    super(null);
  }
}
