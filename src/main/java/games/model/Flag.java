/*
 * Immutable boolean wrapper; TRUE and FALSE are shared instances, though the public constructor
 * allows others.
 */
package games.model;

public final class Flag {
    public static final Flag TRUE = new Flag(true);
    public static final Flag FALSE = new Flag(false);
    public final boolean value;

    public Flag(boolean value) {
        this.value = value;
    }
}
