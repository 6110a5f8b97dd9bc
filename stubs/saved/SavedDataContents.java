// Stand-in for the Play Games services SDK: the bytes of an opened saved game.
package saved;

/** Reads and writes work on copies, so a caller's array never aliases the saved bytes. */
public final class SavedDataContents {
    private byte[] bytes;

    public SavedDataContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public synchronized byte[] readFully() {
        return bytes.clone();
    }

    /** Replaces the whole contents. */
    public synchronized boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
