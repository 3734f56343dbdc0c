package dev.solrarix.command_profiler.common;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;

/**
 * Tracks nesting as two parallel stacks that always have equal size. Each popped entry issues
 * exactly one Profiler.exit(); pushing issues none.
 */
public class ExecutionDepthTracker {
  public final IntArrayList executionStackDepth = new IntArrayList();
  public final ArrayList<ExecutionType> executionStackTypes = new ArrayList<>();

  public void enterMacroCommand(int depth) {
    enter(depth, ExecutionType.MACRO_COMMAND);
  }

  public void enterCommand(int depth) {
    enter(depth, ExecutionType.COMMAND);
  }

  public void enterFunctionDepth(int depth) {
    enter(depth, ExecutionType.FUNCTION);
  }

  public void enterMacroFunctionDepth(int depth) {
    enter(depth, ExecutionType.MACRO_FUNCTION);
  }

  /**
   * Used when a command at this depth ends. Unlike exitDepth, it also closes commands and macro
   * entries at the same depth.
   */
  public void exitCommandDepth(int depth) {
    // exit every entry with a depth greater than or equal to the given depth
    // stop at the first entry with a lower depth, or when the stack is empty

    while(!executionStackDepth.isEmpty()) {
      int top = executionStackDepth.getLast();
      if(top < depth) {
        break;
      }
      exitLast();
    }
  }

  public void exitDepth(int depth) {
    // exit every entry deeper than the given depth
    // at the same depth, exit only plain functions
    // stop at anything with a lower depth, or when the stack is empty

    while(!executionStackDepth.isEmpty()) {
      int top = executionStackDepth.getLast();
      if(top > depth) { // remove only deeper than depth
        exitLast();
      } else if(top == depth) { // if same depth, only continue if the last is a plain function
        ExecutionType topType = executionStackTypes.getLast();
        // STOP if the last item is a command, a macro command or a macro function
        if(topType == ExecutionType.FUNCTION) {
          exitLast();
        } else {
          break;
        }
      } else { // otherwise, when going up never delete stuff
        break;
      }
    }
  }

  private void exitLast() {
    executionStackDepth.removeLast();
    executionStackTypes.removeLast();
    Profiler.exit();
  }

  /**
   * Before pushing, closes deeper entries and any same-depth entry whose replaceability is at
   * least the new type's. Example: a COMMAND (1) entered over a FUNCTION (2) at the same depth
   * replaces it, while a FUNCTION entered over a COMMAND there nests inside it.
   */
  public void enter(int depth, ExecutionType type) {
    while(!executionStackDepth.isEmpty()) {
      int top = executionStackDepth.getLast();
      if (top > depth) {
        exitLast();
      } else if(top == depth) {
        ExecutionType topType = executionStackTypes.getLast();
        if(type.getReplaceability() <= topType.getReplaceability()) {
          exitLast();
        } else {
          break;
        }
      } else {
        break;
      }
    }
    executionStackDepth.add(depth);
    executionStackTypes.add(type);
  }

  public void exitAll() {
    // Issues one Profiler.exit() per entry before clearing, so exits stay balanced.
    for(int i = 0; i < executionStackDepth.size(); i++) { Profiler.exit(); }
    executionStackDepth.clear();
    executionStackTypes.clear();
  }

}
