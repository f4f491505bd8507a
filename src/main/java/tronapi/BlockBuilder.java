package tronapi;

/** The "nowBlock" JSON of a TRON node: the block id and the raw fields of its header. */
public class BlockBuilder {
  private String blockID;
  private BlockHeader blockHeader;

  public String getBlockID() { return blockID; }
  public void setBlockID(String blockID) { this.blockID = blockID; }
  public BlockHeader getBlockHeader() { return blockHeader; }
  public void setBlockHeader(BlockHeader blockHeader) { this.blockHeader = blockHeader; }
}
