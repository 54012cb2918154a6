/*
 * Holds one record of stats read from a DataBuffer, along with a static table of per-type
 * attributes indexed by typeId. load reads the serialized fields in a fixed order, then copies
 * link, scope and effect values from the table row for the loaded typeId. The static getters each
 * read one table column and return -1 for a negative typeId.
 */
package app.sprite;

import java.io.IOException;

import main.DataBuffer;
import main.GameUtil;

public final class UnitStats {
    public short power = 9;
    /**
     * Set only by load, to the linked id of a row whose range column is 200 or more; otherwise
     * stays -1.
     */
    public byte stateAction = -1;
    public byte typeId = -1;
    public byte linkKind = -1;
    public short linkRange = -1;
    public byte effectScope = -1;
    public short effectId = -1;
    public byte linkExtra = -1;
    public boolean flag;
    public byte kind = 0;
    public String name = "attack";
    /**
     * description and hint share the same default text until load replaces them.
     */
    public String description = GameUtil.texts[72];
    public String hint = GameUtil.texts[72];
    public byte level = 1;
    public byte group = 1;
    public byte tier = 1;

    public short chargeTime = 0;
    public byte stage = 0;
    public short costBonus = 0;
    public byte rank;
    public short duration;
    public byte castTime;
    // Columns: kind, level, range (or 200 + linked id), group, cost, extra
    public static short table[][] = new short[][]{
            new short[]{0x00, 0x01, 200, 0x00, 0x63, 0x00},
            new short[]{0x00, 0x01, 200, 0x00, 0x63, 0x00},
            new short[]{0x00, 0x01, -1, 0x00, 0x63, 0x00},
            new short[]{0x00, 0x01, 0x18, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x17, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x18, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x19, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x5e, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x1c, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x2a, 0x00, 0x62, 0x00},
            new short[]{0x00, 0x01, 0xca, 0x00, 0x62, 0x00},
            new short[]{0x00, 0x03, 200, 0x01, 0x64, 0x00},
            new short[]{0x00, 0x01, 200, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 200, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0xc9, 0x00, 0x67, 0x00},
            new short[]{0x00, 0x03, 0x23, 0x01, 0x61, 0x00},
            new short[]{0x00, 0x01, 0xcb, 0x00, 0x61, 0x00},
            new short[]{0x00, 0x01, 0x2f, 0x00, 0x64, 0x00},
            new short[]{0x02, 0x00, 0x0e, 0x00, -1, 0x01},
            new short[]{0x00, 0x01, 0x59, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x5a, 0x00, 0x64, 0x00},
            new short[]{0x01, 0x01, 0x34, 0x00, -1, 0x00},
            new short[]{0x00, 0x01, 0x36, 0x00, 0x64, 0x00},
            new short[]{0x02, 0x02, 0x0a, 0x01, -1, 0x01},
            new short[]{0x01, 0x01, 0x5b, 0x00, -1, 0x00},
            new short[]{0x01, 0x02, 0x37, 0x01, -1, 0x01},
            new short[]{0x00, 0x01, 0xcc, 0x00, 0x15, 0x00},
            new short[]{0x02, 0x00, 0x39, 0x00, -1, 0x01},
            new short[]{0x02, 0x00, 0x38, 0x00, -1, 0x01},
            new short[]{0x02, 0x01, 0x33, 0x00, -1, 0x00},
            new short[]{0x00, 0x03, 0x3b, 0x01, 0x15, 0x00},
            new short[]{0x00, 0x01, 0x3a, 0x00, 0x15, 0x00},
            new short[]{0x00, 0x01, 0xcb, 0x00, 0x61, 0x00},
            new short[]{0x00, 0x02, 0x41, 0x01, 0x61, 0x00},
            new short[]{0x00, 0x01, 0xcb, 0x00, 0x61, 0x00},
            new short[]{0x00, 0x01, 0x46, 0x00, 0x62, 0x00},
            new short[]{0x02, 0x01, 0x0a, 0x00, -1, 0x00},
            new short[]{0x00, 0x03, 0x47, 0x01, 0x62, 0x00},
            new short[]{0x02, 0x01, 0x53, 0x00, -1, 0x00},
            new short[]{0x00, 0x01, 0x49, 0x00, 0x62, 0x00},
            new short[]{0x00, 0x01, 0x4a, 0x00, 0x62, 0x00},
            new short[]{0x00, 0x01, 0x44, 0x00, 0x64, 0x00},
            new short[]{0x00, 0x02, 0x18, 0x01, 0x64, 0x00},
            new short[]{0x00, 0x01, 0x18, 0x00, 0x16, 0x00},
            new short[]{0x00, 0x01, 0x4b, 0x00, 0x64, 0x00},
            new short[]{0x02, 0x00, 0x02, 0x00, -1, 0x01},
    };

    /**
     * The constructor runs after the field initializers, so power becomes 145 instead of 9 and
     * rank starts at 1.
     */
    public UnitStats() {
        typeId = -1;
        rank = 1;
        duration = 0;
        power = 145;
    }


    /**
     * Each getter indexes table by typeId; a negative id yields -1, while a non-negative id must
     * be a valid row index.
     */
    public static byte getKind(byte typeId) {
        return (byte) (typeId >= 0 ? table[typeId][0] : -1);
    }

    public static byte getLevel(byte typeId) {
        return (byte) (typeId >= 0 ? table[typeId][1] : -1);
    }

    public static byte getExtra(byte typeId) {
        return (byte) (typeId >= 0 ? table[typeId][5] : -1);
    }

    /**
     * Values of 200 or more are links and report -1 here; 0x18 gives 24, while 200 gives -1.
     */
    public static short getRange(byte typeId) {
        return (short) (typeId >= 0 && table[typeId][2] < 200 ? table[typeId][2] : -1);
    }

    /**
     * Decodes a link by subtracting 200: 0xca (202) gives 2 and 200 gives 0, while plain ranges
     * give -1.
     */
    public static byte getLinkedId(byte typeId) {
        return (byte) (typeId >= 0 && table[typeId][2] >= 200 ? (table[typeId][2] - 200) : -1);
    }

    public static byte getGroup(byte typeId) {
        return (byte) (typeId >= 0 ? table[typeId][3] : -1);
    }

    /**
     * Rows with -1 in the cost column also return -1, the same result as a negative typeId.
     */
    public static short getCost(byte typeId) {
        return (short) (typeId >= 0 ? table[typeId][4] : -1);
    }

    
    public final void load(DataBuffer is) {
        try {
            // Fields are read in stream order, so reordering any read would misassign every field
            // after it.
            kind = is.readByte();
            name = is.readUTF();
            description = is.readUTF();
            group = is.readByte();
            tier = is.readByte();
            typeId = is.readByte();
            rank = is.readByte();
            flag = is.readBoolean();
            power = (short) is.readShort();
            level = is.readByte();
            chargeTime = is.readShort();
            stage = is.readByte();
            costBonus = is.readShort();
            duration = is.readShort();
            castTime = is.readByte();
            hint = is.readUTF();

            // linkKind, effectScope and effectId come from columns 0, 3 and 4 of the loaded type's
            // row.
            if (typeId >= 0) {
                linkKind = (byte) table[typeId][0];
                linkRange = table[typeId][2];
                // A linked entry moves its id into stateAction and leaves linkRange at -1.
                if (linkRange >= 200) {
                    stateAction = ((byte) (linkRange - 200));
                    linkRange = -1;
                }
                effectScope = (byte) table[typeId][3];
                effectId = table[typeId][4];
            }
        } catch (IOException e) {
            // On a read failure the trace is printed and the table step is skipped. Fields read
            // before the failure keep their new values and the rest keep their old ones.
            e.printStackTrace();
        }
    }
}
