/*
 * Maps a career number to a sprite id by plain addition.
 */
package ui;

import app.sprite.HeadLabel;

/**
 * Pictures for the team list, where each member shows the icon of its career.
 */
public final class AvatarUtil {
    // Sprite ids 841 to 845 are the five 16x16 career icons (sheet 34), careers 0 to 4 in order.
    public static final int CAREER_ICON = 841;

    /**
     * The sprite id for a member of the given career, as used in a pic attribute.
     */
    public static int iconFor(HeadLabel member, byte career) {
        // member is not read. Career 2 gives 843, and the career is not range-checked.
        return CAREER_ICON + career;
    }
}
