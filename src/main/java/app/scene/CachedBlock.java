/*
 * Holds one world block's cells and layer records, copied out of the loaded nine-grid so that
 * MapSyncThread can later write them back into any grid slot. Each entry remembers the sync thread
 * it came from, and its cell arrays are sized to at least 60 by 60.
 */
package app.scene;

/**
 * 地图块缓冲：九宫格中一个世界块的副本，离开九宫格时存入，回来时不必再向服务器请求.
 * <p>
 * Layer records keep block-local coordinates, so an entry can be written into any grid slot.
 */
public final class CachedBlock {

    /** The sync thread whose grid the entry was cut from. */
    final MapSyncThread owner;

    /** 块内的地块编号 [行][列]，全为 0 的块不缓冲. */
    public short[][] tileFlags;

    /** 块内的地块属性 [行][列]. */
    public byte[][] tileData;

    /** 地表层记录（每条 6 字节）. */
    public byte[] groundLayer;

    /** 建筑层记录. */
    public byte[] objectLayer;

    /** 上层记录. */
    public byte[] topLayer;

    /** 世界ID. */
    public int mapId;

    /** 场景名称. */
    public String mapName;

    public CachedBlock(MapSyncThread owner) {
        this.owner = owner;
        // MapSyncThread reads and restores a fixed 60 by 60 area, so the arrays are never smaller.
        int rows = Math.max(MapSyncThread.blockWidth, 60);
        int cols = Math.max(MapSyncThread.blockHeight, 60);
        this.tileFlags = new short[rows][cols];
        this.tileData = new byte[rows][cols];
    }
}
