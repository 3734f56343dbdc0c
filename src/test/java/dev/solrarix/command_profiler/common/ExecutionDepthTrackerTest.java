/*
 * Unit tests for the stack of ExecutionDepthTracker, read through its parallel fields
 * executionStackDepth and executionStackTypes. They check which entry each enter call replaces and
 * which it nests under, what exitDepth and exitCommandDepth close, and finally that exitAll gives
 * the Profiler one exit per open entry, so that the trace tree nests as expected.
 */
package dev.solrarix.command_profiler.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExecutionDepthTrackerTest {

    /**
     * The depth collection is copied into a List so it compares equal to List.of values; the types
     * are compared as they are.
     */
    private static void assertStack(ExecutionDepthTracker tracker, List<Integer> depths, List<ExecutionType> types) {
        assertEquals(depths, List.copyOf(tracker.executionStackDepth));
        assertEquals(types, tracker.executionStackTypes);
    }

    @Test
    void enteringReplacesOrNestsBySameDepthReplaceability() {
        ExecutionDepthTracker tracker = new ExecutionDepthTracker();
        tracker.enterFunctionDepth(0);
        tracker.enterCommand(1);
        // A function called by the command nests inside it
        tracker.enterFunctionDepth(1);
        // Stack so far: function 0, command 1, function 1 nested in it, command 2.
        tracker.enterCommand(2);
        assertStack(tracker, List.of(0, 1, 1, 2), List.of(ExecutionType.FUNCTION, ExecutionType.COMMAND, ExecutionType.FUNCTION, ExecutionType.COMMAND));
        // The next line of the outer function closes everything deeper and the command it replaces
        tracker.enterCommand(1);
        assertStack(tracker, List.of(0, 1), List.of(ExecutionType.FUNCTION, ExecutionType.COMMAND));
        // A macro command displaces a command, and a command nests in a macro command
        tracker.enterMacroCommand(1);
        tracker.enterCommand(1);
        assertStack(tracker, List.of(0, 1, 1), List.of(ExecutionType.FUNCTION, ExecutionType.MACRO_COMMAND, ExecutionType.COMMAND));
        // A function replaces a macro function at the same depth
        tracker.enterMacroFunctionDepth(2);
        tracker.enterFunctionDepth(2);
        assertStack(tracker, List.of(0, 1, 1, 2), List.of(ExecutionType.FUNCTION, ExecutionType.MACRO_COMMAND, ExecutionType.COMMAND, ExecutionType.FUNCTION));
    }

    @Test
    void exitDepthClosesDeeperEntriesAndOnlyPlainFunctionsAtTheDepth() {
        ExecutionDepthTracker tracker = new ExecutionDepthTracker();
        tracker.enterFunctionDepth(0);
        tracker.enterCommand(1);
        tracker.enterFunctionDepth(1);
        tracker.enterFunctionDepth(2);
        // The function at depth 2 is deeper and closes, the plain function at depth 1 closes too,
        // and the command at depth 1 stays.
        tracker.exitDepth(1);
        assertStack(tracker, List.of(0, 1), List.of(ExecutionType.FUNCTION, ExecutionType.COMMAND));

        tracker.enterMacroFunctionDepth(1);
        // A macro function at the same depth is not closed by exitDepth.
        tracker.exitDepth(1);
        assertStack(tracker, List.of(0, 1, 1), List.of(ExecutionType.FUNCTION, ExecutionType.COMMAND, ExecutionType.MACRO_FUNCTION));

        // Closing the command at depth 1 also removes the macro function stacked above it.
        tracker.exitCommandDepth(1);
        assertStack(tracker, List.of(0), List.of(ExecutionType.FUNCTION));
    }

    @Test
    void everyClosedEntryExitsOnceInTheProfiler() {
        // Profiler state is static, so extensions are registered once, the config is reset, local
        // trace is turned on so a trace tree is kept, and the finally block restores the defaults
        // for other tests.
        ProfilerTest.registerExtensions();
        ProfilerSettings.resetConfig();
        CommandProfilerExtensions.localTrace = true;
        Profiler.setProfilerEnabled(true);
        try {
            ExecutionDepthTracker tracker = new ExecutionDepthTracker();
            tracker.enterFunctionDepth(0);
            Profiler.enterFunction("ns:a");
            // Depth 1 after depth 0 nests ns:b under ns:a.
            tracker.enterFunctionDepth(1);
            Profiler.enterFunction("ns:b");
            tracker.enterFunctionDepth(1);
            Profiler.enterFunction("ns:c");
            // Closes ns:c and then ns:a, leaving the stack empty before events are collected.
            tracker.exitAll();
            assertStack(tracker, List.of(), List.of());
            Profiler.collectEvents();
            // ns:c replaced ns:b, so it is a sibling of it under ns:a
            String trace = Profiler.getJsonTraceTree().replaceAll("\"total_ns\":\\d+,", "");
            assertEquals("{\"event\":{\"type\":\"cmdprof:root\"},\"execution_count\":1,\"children\":[{\"event\":{\"type\":\"cmdprof:function\",\"function\":\"ns:a\"},\"execution_count\":1,\"children\":["
                    + "{\"event\":{\"type\":\"cmdprof:function\",\"function\":\"ns:b\"},\"execution_count\":1,\"children\":[]},"
                    + "{\"event\":{\"type\":\"cmdprof:function\",\"function\":\"ns:c\"},\"execution_count\":1,\"children\":[]}]}]}", trace);
        } finally {
            Profiler.setProfilerEnabled(false);
            ProfilerSettings.resetConfig();
        }
    }
}
