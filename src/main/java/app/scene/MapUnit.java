/*
 * A plain record for a named point on the map, shared by the map's unit lists, the loaded
 * nine-grid and the mini-map. The constructor sets the name, the cell, and the list and type
 * bytes. isoX and isoY stay 0 until other code sets them, and whether cellX and cellY are world or
 * grid cells depends on which list holds the record.
 */
package app.scene;

/**
 * 地图单元：NPC、传送门、门等有名字的地图点.
 * <p>
 * The same record serves the map's unit lists (MapGrid.mapUnits, taskNpcs and otherNpcs, world
 * cells), the units of the loaded nine-grid (WorldMap.units, grid cells) and the mini-map's nodes
 * (SceneMap).
 */
public final class MapUnit {

    /** 单元名称（门的名字用于传送请求）. */
    public String name;

    /** First cell coordinate: the sector axis of MapGrid.sectorWidth (grid axis a). */
    public short cellX;

    /** Second cell coordinate (MapGrid.sectorHeight axis, grid axis b). */
    public short cellY;

    /**
     * Which list the unit came in: 0 map unit, 1 task NPC, 2 other NPC; -1 marks the player's own
     * node on the mini-map.
     */
    public byte state;

    /**
     * Unit type (2, 5 and 6 are drawn as map objects, 2 is a theatre door); for task NPCs the task
     * status that picks the ！/？ badge.
     */
    public byte kind;

    /** Half the isometric position of the unit's world cell (map units only). */
    public short isoX;

    /**
     * This is the depth half of the isometric pair, and it is set together with isoX.
     */
    public short isoY;

    public MapUnit(String name, short cellX, short cellY, byte state, byte kind) {
        this.name = name;
        this.cellX = cellX;
        this.cellY = cellY;
        this.state = state;
        this.kind = kind;
    }
}
