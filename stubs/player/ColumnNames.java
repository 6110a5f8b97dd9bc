// Stand-in for the Play Games services SDK: the DataHolder column names of player rows.
package player;

public final class ColumnNames {
    public final String friendsListVisibility;

    /** prefix is put before every column name (empty for a plain player row). */
    public ColumnNames(String prefix) {
        this.friendsListVisibility = prefix + "friends_list_visibility";
    }
}
