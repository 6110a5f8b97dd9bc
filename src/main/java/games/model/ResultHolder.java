/*
 * Carries saved data together with an optional Conflict.
 */
package games.model;

import saved.SavedDataEntity;

public final class ResultHolder {

    public final Object data;
    public final Conflict conflict;

    public ResultHolder(SavedDataEntity data, Conflict conflict) {
        this.data = data;
        this.conflict = conflict;
    }

    public final Object getData() {
        // A non-null conflict makes getData throw IllegalStateException, so callers must check
        // conflict first.
        if (this.conflict != null) {
            throw new IllegalStateException("getData called when there is a conflict.");
        }
        return data;
    }
}
