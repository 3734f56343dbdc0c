package dev.solrarix.command_profiler.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProfilerTest {

    static void registerExtensions() {
        if(ProfilerExtension.extensions().length == 0) {
            new CommandProfilerExtensions().execute();
        }
    }

    @BeforeEach
    void enable() {
        registerExtensions();
        ProfilerSettings.resetConfig();
        Profiler.setProfilerEnabled(true);
    }

    @AfterEach
    void disable() {
        Profiler.setProfilerEnabled(false);
        ProfilerSettings.resetConfig();
    }

    /** One tick: the tick tag runs ns:a, which calls ns:b twice. */
    private static void tick() {
        Profiler.enterTag("minecraft:tick");
        Profiler.enterFunction("ns:a");
        Profiler.enterFunction("ns:b");
        Profiler.exit();
        Profiler.enterFunction("ns:b");
        Profiler.exit();
        Profiler.exit();
        Profiler.exit();
        Profiler.collectEvents();
    }

    private static JsonObject child(JsonObject node, int index) {
        return node.getAsJsonArray("children").get(index).getAsJsonObject();
    }

    private static String describe(JsonObject node) {
        JsonObject event = node.getAsJsonObject("event");
        StringBuilder text = new StringBuilder(event.get("type").getAsString());
        for(String key : event.keySet()) {
            if(!key.equals("type")) text.append(' ').append(event.get(key).getAsString());
        }
        return text.append(" x").append(node.get("execution_count").getAsInt()).toString();
    }

    @Test
    void traceNestsEventsAsEnteredAndProfileMergesEqualSiblings() {
        CommandProfilerExtensions.localTrace = true;
        tick();
        JsonObject trace = JsonParser.parseString(Profiler.getJsonTraceTree()).getAsJsonObject();
        JsonObject a = child(child(trace, 0), 0);
        assertEquals("cmdprof:function ns:a x1", describe(a));
        assertEquals(2, a.getAsJsonArray("children").size());
        assertEquals("cmdprof:function ns:b x1", describe(child(a, 1)));
        long childTime = child(a, 0).get("total_ns").getAsLong() + child(a, 1).get("total_ns").getAsLong();
        assertTrue(a.get("total_ns").getAsLong() >= childTime);

        JsonObject profileA = child(child(JsonParser.parseString(Profiler.getJsonCallTree()).getAsJsonObject(), 0), 0);
        assertEquals(1, profileA.getAsJsonArray("children").size());
        assertEquals("cmdprof:function ns:b x2", describe(child(profileA, 0)));
    }

    @Test
    void profileAddsUpTicksWhileTraceKeepsTheLastOne() {
        CommandProfilerExtensions.localTrace = true;
        tick();
        Profiler.enterFunction("ns:c");
        Profiler.exit();
        Profiler.collectEvents();
        tick();
        JsonObject profile = JsonParser.parseString(Profiler.getJsonCallTree()).getAsJsonObject();
        assertEquals("cmdprof:root x3", describe(profile));
        List<String> children = new ArrayList<>();
        for(int i = 0; i < profile.getAsJsonArray("children").size(); i++) children.add(describe(child(profile, i)));
        children.sort(null);
        assertEquals(List.of("cmdprof:function ns:c x1", "cmdprof:tag minecraft:tick x2"), children);
        JsonObject tag = profile.getAsJsonArray("children").get(0).getAsJsonObject();
        if(!describe(tag).startsWith("cmdprof:tag")) tag = child(profile, 1);
        assertEquals("cmdprof:function ns:b x4", describe(child(child(tag, 0), 0)));

        JsonObject trace = JsonParser.parseString(Profiler.getJsonTraceTree()).getAsJsonObject();
        assertEquals(1, trace.getAsJsonArray("children").size());
    }

    @Test
    void switchedOffCollectionKeepsNoData() {
        tick();
        assertFalse(Profiler.hasNoData());
        JsonObject trace = JsonParser.parseString(Profiler.getJsonTraceTree()).getAsJsonObject();
        assertEquals(0, trace.getAsJsonArray("children").size());
        CommandProfilerExtensions.localProfile = false;
        Profiler.clearMergedTree();
        tick();
        assertTrue(Profiler.hasNoData());
    }

    @Test
    void callLeftOpenAtCollectionStillPrints() {
        Profiler.enterFunction("ns:open");
        Profiler.collectEvents();
        tick();
        Profiler.printEvents();
    }

    @Test
    void disabledProfilerRecordsNothing() {
        Profiler.setProfilerEnabled(false);
        tick();
        assertTrue(Profiler.hasNoData());
    }

    @Test
    void jsonEscapesContentAndAddsBytesWithMemoryUsage() {
        String id = "ns:q\"u/o\\te\n\u0001";
        Profiler.enterFunction(id);
        Profiler.exit();
        Profiler.collectEvents();
        JsonObject profile = JsonParser.parseString(Profiler.getJsonCallTree()).getAsJsonObject();
        assertEquals(id, child(profile, 0).getAsJsonObject("event").get("function").getAsString());
        assertFalse(profile.has("total_bytes"));

        CommandProfilerExtensions.memoryUsage = true;
        JsonArray children = JsonParser.parseString(Profiler.getJsonCallTree()).getAsJsonObject().getAsJsonArray("children");
        assertTrue(children.get(0).getAsJsonObject().has("total_bytes"));
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for(int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if((b & 0x80) == 0) return value;
        }
    }

    @Test
    void bytesStartWithHeaderAndStringTable() throws IOException {
        StringBuilder longName = new StringBuilder("ns:");
        for(int i = 0; i < 200; i++) longName.append('x');
        Profiler.enterFunction(longName.toString());
        Profiler.exit();
        Profiler.collectEvents();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Profiler.getBytesCallTree()));
        byte[] magic = new byte[8];
        in.readFully(magic);
        assertArrayEquals("\u007fCMDPROF".getBytes(StandardCharsets.US_ASCII), magic);
        assertEquals(3, in.readByte());
        int count = readVarInt(in);
        List<String> strings = new ArrayList<>();
        for(int i = 0; i < count; i++) {
            byte[] string = new byte[readVarInt(in)];
            in.readFully(string);
            strings.add(new String(string, StandardCharsets.UTF_8));
        }
        assertTrue(strings.contains(longName.toString()));
        assertTrue(strings.contains("cmdprof:function"));
        assertTrue(strings.contains("cmdprof:tree"));
        assertEquals(ProfilerExtension.extensions().length, readVarInt(in));
        assertEquals("cmdprof:event_types", strings.get(readVarInt(in)));
    }
}
