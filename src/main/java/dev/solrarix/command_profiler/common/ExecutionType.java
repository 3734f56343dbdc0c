/*
 * Ranks entry kinds: ExecutionDepthTracker.enter replaces a same-depth top entry whose rank is not
 * below the newcomer's.
 */
package dev.solrarix.command_profiler.common;

public enum ExecutionType {
  MACRO_COMMAND(0),
  COMMAND(1),
  MACRO_FUNCTION(2),
  FUNCTION(2);

  private final int replaceability;

  ExecutionType(int replaceability) {
    this.replaceability = replaceability;
  }

  public int getReplaceability() {
    return replaceability;
  }
}
