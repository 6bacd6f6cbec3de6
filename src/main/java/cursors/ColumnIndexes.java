/*
 * Looks up a cursor column by name and fails at once, rather than returning -1 as getColumnIndex
 * would, when the column is absent.
 */
package cursors;

import android.database.Cursor;

public final class ColumnIndexes {
    /** The column's index; a cursor without it throws IllegalArgumentException naming it. */
    public static int indexOf(Cursor cursor, String name) {
        return cursor.getColumnIndexOrThrow(name);
    }
}
