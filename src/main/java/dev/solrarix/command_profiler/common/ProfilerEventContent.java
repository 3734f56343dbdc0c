/*
 * Snapshot of one event's payload, copied out of Profiler's shared int and string lists: up to
 * three ints starting at intStart and up to three strings starting at stringStart, with unfilled
 * slots left as 0 or null. nthInt and nthString expose only the filled slots, and equals and
 * hashCode compare both counts together with every slot.
 */
package dev.solrarix.command_profiler.common;

import java.util.Objects;

public class ProfilerEventContent {
  private final int intMax;
  private final int stringMax;
  private final int int0;
  private final int int1;
  private final int int2;
  private final String str0;
  private final String str1;
  private final String str2;
  /**
   * Example: intMax 2 reads intStart and intStart + 1 into int0 and int1, and int2 stays 0. Counts
   * above 3 are rejected, so the accessors' switches never see an offset of 3 or more.
   */
  ProfilerEventContent(int intStart, int stringStart, int intMax, int stringMax) {
    this.int0 = intMax >= 1 ? Profiler.eventListContentInt.getInt(intStart) : 0;
    this.int1 = intMax >= 2 ? Profiler.eventListContentInt.getInt(intStart + 1) : 0;
    this.int2 = intMax >= 3 ? Profiler.eventListContentInt.getInt(intStart + 2) : 0;
    this.str0 = stringMax >= 1 ? Profiler.eventListContentString.get(stringStart) : null;
    this.str1 = stringMax >= 2 ? Profiler.eventListContentString.get(stringStart + 1) : null;
    this.str2 = stringMax >= 3 ? Profiler.eventListContentString.get(stringStart + 2) : null;
    if(intMax > 3) {
      throw new IllegalArgumentException("Event content can store max 3 ints");
    }
    if(stringMax > 3) {
      throw new IllegalArgumentException("Event content can store max 3 strings");
    }
    this.intMax = intMax;
    this.stringMax = stringMax;
  }

  /**
   * Objects.checkIndex throws IndexOutOfBoundsException for a negative offset or one at or past
   * intMax; with intMax 1, nthInt(1) throws rather than returning int1's 0.
   */
  public int nthInt(int offset) {
    return switch(Objects.checkIndex(offset, intMax)) {
      case 0 -> int0;
      case 1 -> int1;
      case 2 -> int2;
      default -> throw new RuntimeException("Maximum not validated properly");
    };
  }

  public String nthString(int offset) {
    return switch(Objects.checkIndex(offset, stringMax)) {
      case 0 -> str0;
      case 1 -> str1;
      case 2 -> str2;
      default -> throw new RuntimeException("Maximum not validated properly");
    };
  }

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof ProfilerEventContent)) return false;
    ProfilerEventContent that = (ProfilerEventContent) o;
    return intMax == that.intMax &&
      stringMax == that.stringMax &&
      int0 == that.int0 &&
      int1 == that.int1 &&
      int2 == that.int2 &&
      Objects.equals(str0, that.str0) &&
      Objects.equals(str1, that.str1) &&
      Objects.equals(str2, that.str2);
  }

  @Override
  public int hashCode() {
    return Objects.hash(intMax, stringMax, int0, int1, int2, str0, str1, str2);
  }
}
