package tronapi;

/** "block_header" of a TRON block. */
public class BlockHeader {
  private RawData rawData;

  public RawData getRawData() { return rawData; }
  public void setRawData(RawData rawData) { this.rawData = rawData; }
}
