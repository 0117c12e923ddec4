/**
 * A unit of a battle, and the battle data that {@link MainCanvas#loadLevelData(String)} reads.
 */
public final class Unit {
    /** The terrain type (0..10) of each cell: levelGrid[row][col]. */
    public static byte[][] levelGrid;
    /** The string index of each unit type's name. */
    public static short[] nameIndices;
    /** One row per unit type: category, max value, kind, sprite group, alt sprites (1). */
    public static byte[][] typeGrid;
    /**
     * Two rows per battle, the player's unit and then the enemy's: type, side, col, row, value,
     * rank, pose.
     */
    public static byte[][] unitGrid;
    /** The action script: the seven bytes that startNextAction reads, then the battle's number. */
    public static byte[][] actionGrid;

    /**
     * typeId must be a row index of typeGrid, because the constructor reads category and maxHp
     * from that row.
     */
    public byte typeId;
    public byte category;
    public byte maxHp;
    public byte hp;
    public byte pose;
    public byte rank;
    /** 1 the player's, 2 the enemy's. */
    public byte side;
    public byte col;
    public byte row;

    /** The unit of row index of unitGrid. */
    public Unit(int index) {
        // index must be a row of unitGrid. hp starts at the stored value, not at maxHp.
        byte[] data = unitGrid[index];
        this.typeId = data[0];
        this.side = data[1];
        this.col = data[2];
        this.row = data[3];
        this.hp = data[4];
        this.rank = data[5];
        this.pose = data[6];
        // typeGrid must be loaded before any Unit is built, because category and maxHp are copied
        // from it.
        this.category = typeGrid[this.typeId][0];
        this.maxHp = typeGrid[this.typeId][1];
    }

    /** The attack kind (0..12) of a unit type. */
    public static byte kindOf(int typeId) {
        return typeGrid[typeId][2];
    }

    public static byte spriteGroupOf(int typeId) {
        return typeGrid[typeId][3];
    }

    /**
     * Any nonzero byte 4 counts as having alternate sprites.
     */
    public static boolean hasAltSprites(int typeId) {
        return typeGrid[typeId][4] != 0;
    }
}
