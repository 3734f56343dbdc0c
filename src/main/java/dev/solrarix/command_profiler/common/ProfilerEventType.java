package dev.solrarix.command_profiler.common;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Function;

public final class ProfilerEventType {
  private static String commandFormat(String prefix, ProfilerEventContent c) {
    // if inline
    if(c.nthInt(0) == 0) {
      return prefix + c.nthString(0);
    } else {
      return prefix + c.nthString(0) + ":" + c.nthInt(0);
    }
  }

  /**
   * Example: ints 1, 64, -3 and first string dim give "block 1,64,-3 in dim"; the second string,
   * the command, is not printed.
   */
  private static String blockFormat(ProfilerEventContent c) {
    int x = c.nthInt(0);
    int y = c.nthInt(1);
    int z = c.nthInt(2);
    String dimension = c.nthString(0);
    return "block " + x + "," + y + "," + z + " in " + dimension;
  }

  /**
   * Static fields initialise in textual order, so these two collections must stay declared above
   * the TYPE_ constants that register into them, or registration would find them null.
   */
  static final ArrayList<ProfilerEventType> EVENT_TYPES = new ArrayList<>();
  static final Int2ObjectOpenHashMap<ProfilerEventType> EVENT_TYPES_ID = new Int2ObjectOpenHashMap<>();
  /**
   * The same order rule applies here: an initialiser placed below the constants would reset the
   * counter after they ran. With this order TYPE_EXIT gets id 0, TYPE_ROOT 1, and so on up to
   * TYPE_MACRO_COMMAND_INSTANTIATION at 9, so reordering the constants renumbers them.
   */
  private static int nextId = 0;

  // EXIT
  public static final ProfilerEventType TYPE_EXIT = register("cmdprof:exit", c -> "exit");

  // SPECIAL
  public static final ProfilerEventType TYPE_ROOT = register("cmdprof:root", c -> "root");

  // FUNCTIONS
  public static final ProfilerEventType TYPE_FUNCTION = register("cmdprof:function", c -> "function " + c.nthString(0), "Sfunction");
  public static final ProfilerEventType TYPE_TAG = register("cmdprof:tag", c -> "tag " + c.nthString(0), "Stag");

  // COMMANDS
  public static final ProfilerEventType TYPE_BLOCK = register("cmdprof:block", ProfilerEventType::blockFormat, "Sdimension", "Ix", "Iy", "Iz", "Scommand");
  public static final ProfilerEventType TYPE_COMMAND = register("cmdprof:command", c -> commandFormat("command ", c), "Iline", "Scommand");

  // MACROS
  public static final ProfilerEventType TYPE_MACRO_FUNCTION = register("cmdprof:macro_function", c -> "macro function " + c.nthString(0), "Sfunction");
  public static final ProfilerEventType TYPE_MACRO_COMMAND = register("cmdprof:macro_command", c -> commandFormat("macro command ", c), "Iline", "Scommand");
  public static final ProfilerEventType TYPE_MACRO_FUNCTION_INSTANTIATION = register("cmdprof:macro_function_instantiation", c -> "macro function instantiation " + c.nthString(0), "Sfunction");
  public static final ProfilerEventType TYPE_MACRO_COMMAND_INSTANTIATION = register("cmdprof:macro_command_instantiation", c -> commandFormat("macro command instantiation ", c), "Iline", "Scommand");

  private final int id;
  private final String name;
  private final Function<ProfilerEventContent, String> prettyPrinter;
  /**
   * Defensive copy of the keys in declared order, type letter included.
   */
  final String[] inputs;
  final int intCount;
  final int stringCount;

  /**
   * nextId++ runs before the constructor validates, so a rejected registration still uses up an id
   * and leaves a gap in the numbering.
   */
  public static ProfilerEventType register(String name, Function<ProfilerEventContent, String> prettyPrinter, String... inputs) {
    return new ProfilerEventType(nextId++, name, prettyPrinter, inputs);
  }

  private ProfilerEventType(int id, String name, Function<ProfilerEventContent, String> prettyPrinter, String[] inputs) {
    this.id = id;
    if(name.isEmpty()) throw new IllegalArgumentException("Event type name cannot be empty");
    for (ProfilerEventType existing : EVENT_TYPES) {
      if(existing.id == id) throw new IllegalStateException("Found duplicate event type id: " + id + ", this is bad");

      if(existing.name.equals(name)) {
        throw new IllegalArgumentException("Duplicate event type name");
      }
    }
    this.name = name;
    this.prettyPrinter = Objects.requireNonNull(prettyPrinter);
    int intCount = 0;
    int stringCount = 0;

    // Copying the varargs array keeps later writes to the caller's array out of the stored keys.
    inputs = Arrays.copyOf(inputs, inputs.length);

    HashSet<String> keys = new HashSet<>();

    // Each key needs a type letter plus at least one more character, and uniqueness is checked on
    // the part after the letter, so "Ix" and "Sx" clash. Example: {"Iline", "Scommand"} gives
    // intCount 1 and stringCount 1.
    for(String input : inputs) {
      if(input.length() <= 1) {
        throw new IllegalArgumentException("Key has to start with 'I' or 'S', and then the key name");
      }
      switch(input.charAt(0)) {
        case 'I' -> intCount++;
        case 'S' -> stringCount++;
        default -> throw new IllegalArgumentException("Invalid key type: '" + input.charAt(0) + "', expected 'I' or 'S'");
      }
      if(!keys.add(input.substring(1))) {
        throw new IllegalArgumentException("Duplicate key: \"" + input.substring(1) + "\"");
      }
    }

    if(intCount > 3) {
      throw new IllegalArgumentException("More than 3 int inputs is not currently supported");
    }

    if(stringCount > 3) {
      throw new IllegalArgumentException("More than 3 string inputs is not currently supported");
    }

    this.intCount = intCount;
    this.stringCount = stringCount;

    this.inputs = inputs;
    // The type joins the registry only after every check has passed, so a constructor that throws
    // leaves EVENT_TYPES and EVENT_TYPES_ID unchanged.
    EVENT_TYPES.add(this);
    EVENT_TYPES_ID.put(id, this);
  }

  public int id() {
    return id;
  }

  public String name() {
    return name;
  }

  public String prettyPrint(ProfilerEventContent event) {
    return prettyPrinter.apply(event);
  }

  /**
   * Identity is the id alone; name and inputs are not compared.
   */
  @Override
  public boolean equals(Object o) {
    if(!(o instanceof ProfilerEventType)) return false;
    ProfilerEventType that = (ProfilerEventType) o;
    return id == that.id;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "ProfilerEventType{" +
      "id=" + id +
      ", name='" + name + '\'' +
      ", inputs=" + Arrays.toString(inputs) +
      '}';
  }

  /**
   * General form for any key mix. The counts must match exactly, and those checks run even when
   * profiling is off, so a wrong call fails either way. Strings and ints go to separate lists,
   * each in array order, which is the order ProfilerEventContent reads back by offset.
   */
  public void enter(String[] strings, int[] ints) {
    if(stringCount != strings.length) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found " + strings.length);
    }

    if(intCount != ints.length) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found " + ints.length);
    }

    if(!Profiler.isProfilerEnabled()) return;
    // The timestamp is taken before the payload is appended, so the appends do not count toward
    // the event's time.
    long time = System.nanoTime();
    for(int i = 0; i < strings.length; i++) {
      Profiler.eventListContentString.add(strings[i]);
    }
    for(int i = 0; i < ints.length; i++) {
      Profiler.eventListContentInt.add(ints[i]);
    }
    Profiler.addEvent(time, id);
  }

  /**
   * Fits types with no keys, such as TYPE_EXIT and TYPE_ROOT.
   */
  public void enter() {
    if(stringCount != 0) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found 0");
    }

    if(intCount != 0) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found 0");
    }

    // When profiling is off the call ends here, after validation, with nothing appended and no
    // event recorded.
    if(!Profiler.isProfilerEnabled()) return;

    long time = System.nanoTime();
    Profiler.addEvent(time, id);
  }

  /**
   * Fits a type declaring exactly one int key and no string key.
   */
  public void enter(int iValue) {
    if(stringCount != 0) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found 0");
    }

    if(intCount != 1) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found 1");
    }

    if(!Profiler.isProfilerEnabled()) return;

    long time = System.nanoTime();
    Profiler.eventListContentInt.add(iValue);
    Profiler.addEvent(time, id);
  }

  public void enter(int iValue, int iValue2) {
    if(stringCount != 0) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found 0");
    }

    if(intCount != 2) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found 2");
    }

    if(!Profiler.isProfilerEnabled()) return;

    long time = System.nanoTime();
    Profiler.eventListContentInt.add(iValue);
    Profiler.eventListContentInt.add(iValue2);
    Profiler.addEvent(time, id);
  }

  public void enter(int iValue, int iValue2, int iValue3) {
    if(stringCount != 0) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found 0");
    }

    if(intCount != 3) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found 3");
    }

    if(!Profiler.isProfilerEnabled()) return;

    long time = System.nanoTime();
    Profiler.eventListContentInt.add(iValue);
    Profiler.eventListContentInt.add(iValue2);
    Profiler.eventListContentInt.add(iValue3);
    Profiler.addEvent(time, id);
  }

  /**
   * Fits the single-string types: TYPE_FUNCTION, TYPE_TAG, TYPE_MACRO_FUNCTION and
   * TYPE_MACRO_FUNCTION_INSTANTIATION.
   */
  public void enter(String sValue) {
    if(stringCount != 1) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found 1");
    }

    if(intCount != 0) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found 0");
    }

    if(!Profiler.isProfilerEnabled()) return;

    long time = System.nanoTime();
    Profiler.eventListContentString.add(sValue);
    Profiler.addEvent(time, id);
  }

  /**
   * Fits the line-plus-command types: TYPE_COMMAND, TYPE_MACRO_COMMAND and
   * TYPE_MACRO_COMMAND_INSTANTIATION. The int goes in first, but since ints and strings use
   * separate lists, their relative order does not matter.
   */
  public void enter(int iValue, String sValue) {
    if(stringCount != 1) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found 1");
    }

    if(intCount != 1) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found 1");
    }

    if(!Profiler.isProfilerEnabled()) return;

    long time = System.nanoTime();
    Profiler.eventListContentInt.add(iValue);
    Profiler.eventListContentString.add(sValue);
    Profiler.addEvent(time, id);
  }

  /**
   * Fits TYPE_BLOCK: x, y and z, then dimension and command.
   */
  public void enter(int iValue, int iValue2, int iValue3, String sValue, String sValue2) {
    if(stringCount != 2) {
      throw new IllegalArgumentException("Expected " + stringCount + " string argument(s), but found 2");
    }

    if(intCount != 3) {
      throw new IllegalArgumentException("Expected " + intCount + " int argument(s), but found 3");
    }

    if(!Profiler.isProfilerEnabled()) return;

    long time = System.nanoTime();
    Profiler.eventListContentInt.add(iValue);
    Profiler.eventListContentInt.add(iValue2);
    Profiler.eventListContentInt.add(iValue3);
    Profiler.eventListContentString.add(sValue);
    Profiler.eventListContentString.add(sValue2);
    Profiler.addEvent(time, id);
  }
}
