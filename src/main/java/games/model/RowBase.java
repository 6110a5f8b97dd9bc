/*
 * Base for row views over a DataHolder that adds a null-tolerant string reader.
 */
package games.model;

import com.google.android.gms.common.data.DataBufferRef;
import com.google.android.gms.common.data.DataHolder;

public abstract class RowBase extends DataBufferRef {

    public final String getNullableString(String column) {
        // A missing column and a null cell both return null instead of failing.
        return (hasColumn(column) && !hasNull(column)) ? getString(column) : null;
    }

    /**
     * This form has no DataHolder and uses position 0.
     */
    protected RowBase() {
        super(null, 0);
    }

    protected RowBase(DataHolder dataHolder, int position) {
        super(dataHolder, position);
    }

}
