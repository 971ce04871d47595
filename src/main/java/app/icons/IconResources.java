/*
 * Holds a fixed table of integer resource ids and three constants, 0, 1 and 2, that index its
 * first three slots.
 */
package app.icons;

public abstract class IconResources {

    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = INDEX_FIRST + 1;
    public static final int INDEX_THIRD = INDEX_FIRST + 2;

    // Android resource ids
    public static final int[] ICON_IDS = {
            2130903483,
            2130903557,
            2130903621,
    };
}
