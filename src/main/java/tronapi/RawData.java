/*
 * Holds the six header values a TRON node reports under raw_data. They are filled one setter at a
 * time from parsed JSON and read back through getters, with no checks, so a field never set stays
 * 0 or null.
 */
package tronapi;

/** "raw_data" of a TRON block header: hex fields as text. */
public class RawData {
  private long number;
  private String txTrieRoot;
  private String witnessAddress;
  private String parentHash;
  private int version;
  /**
   * Milliseconds; the signing test expects a transaction expiration of this value plus 36,000,000,
   * which is ten hours.
   */
  private long timestamp;

  public long getNumber() { return number; }
  public void setNumber(long number) { this.number = number; }
  public String getTxTrieRoot() { return txTrieRoot; }
  public void setTxTrieRoot(String txTrieRoot) { this.txTrieRoot = txTrieRoot; }
  public String getWitnessAddress() { return witnessAddress; }
  public void setWitnessAddress(String witnessAddress) { this.witnessAddress = witnessAddress; }
  public String getParentHash() { return parentHash; }
  public void setParentHash(String parentHash) { this.parentHash = parentHash; }
  public int getVersion() { return version; }
  public void setVersion(int version) { this.version = version; }
  public long getTimestamp() { return timestamp; }
  public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
