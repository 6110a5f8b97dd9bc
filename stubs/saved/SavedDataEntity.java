// Stand-in for the Play Games services SDK: an opened saved game, held in memory.
package saved;

public final class SavedDataEntity implements SavedData {
    private final String uniqueName;
    private final SavedDataContents contents;

    public SavedDataEntity(String uniqueName, byte[] bytes) {
        this.uniqueName = uniqueName;
        this.contents = new SavedDataContents(bytes);
    }

    @Override
    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public SavedDataContents getSnapshotContents() {
        return contents;
    }
}
