/*
 * Checks the argument validation of ProfilerEventType. register must reject malformed keys and
 * argument names without adding to EVENT_TYPES, and enter must reject wrong argument counts or
 * kinds even while the profiler is disabled.
 */
package dev.solrarix.command_profiler.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ProfilerEventTypeTest {

    @Test
    void registrationRejectsMalformedKeysAndNames() {
        // The size is taken first to prove that no failed registration left an entry behind.
        int types = ProfilerEventType.EVENT_TYPES.size();
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.register("", c -> ""));
        // An already registered key is refused.
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.register("cmdprof:function", c -> ""));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.register("test:short", c -> "", "I"));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.register("test:letter", c -> "", "Xname"));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.register("test:same", c -> "", "Ix", "Sx"));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.register("test:ints", c -> "", "Ia", "Ib", "Ic", "Id"));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.register("test:strings", c -> "", "Sa", "Sb", "Sc", "Sd"));
        assertEquals(types, ProfilerEventType.EVENT_TYPES.size());
    }

    @Test
    void enteringChecksArgumentCountsEvenWhenDisabled() {
        // Disabled, so the exceptions must come from the checks alone.
        Profiler.setProfilerEnabled(false);
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.TYPE_FUNCTION.enter());
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.TYPE_FUNCTION.enter(1, "ns:a"));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.TYPE_COMMAND.enter("say hi"));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.TYPE_BLOCK.enter(new String[] {"minecraft:overworld"}, new int[] {1, 2, 3}));
        assertThrows(IllegalArgumentException.class, () -> ProfilerEventType.TYPE_EXIT.enter(1));
    }
}
