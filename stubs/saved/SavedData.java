// Stand-in for the Play Games services SDK: a saved game (snapshot).
package saved;

public interface SavedData {
    String getUniqueName();

    SavedDataContents getSnapshotContents();
}
