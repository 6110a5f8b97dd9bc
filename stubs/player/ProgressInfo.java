// Stand-in for the Play Games services SDK: a player's progress record (no member is read).
package player;

public interface ProgressInfo {
}
