/*
 * Fixes web3j's Uint at a bit width of 256 and offers a shared zero instance.
 */
package app.uint;

import java.math.BigInteger;

import org.web3j.abi.datatypes.Uint;

public class Uint256 extends Uint {
  public static final Uint256 ZERO = new Uint256(BigInteger.ZERO);

  public Uint256(BigInteger value) {
    super(256, value);
  }
}
