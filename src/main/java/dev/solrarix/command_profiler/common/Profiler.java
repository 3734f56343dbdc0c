package dev.solrarix.command_profiler.common;

import com.sun.management.ThreadMXBean;

import dev.solrarix.command_profiler.common.websocket.WebsocketApi;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.booleans.BooleanArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static dev.solrarix.command_profiler.common.ProfilerEventType.TYPE_EXIT;
import static dev.solrarix.command_profiler.common.ProfilerEventType.TYPE_ROOT;

public final class Profiler {
    private Profiler() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("command_profiler:profiler");

    // Flat event records: type, time and, when enabled, allocated memory
    private static final LongArrayList eventListData = new LongArrayList();
    static final ArrayList<String> eventListContentString = new ArrayList<>();
    static final IntArrayList eventListContentInt = new IntArrayList();
    private static boolean profilerEnabled = false;
    private static boolean withMemoryUsage = false;

    public static boolean isProfilerEnabled() {
        return profilerEnabled;
    }

    public static boolean hasNoData() {
        return mergedTree.children.isEmpty();
    }

    public static void setProfilerEnabled(boolean enable) {
        if(!profilerEnabled && enable) reset();
        profilerEnabled = enable;
    }

    public static void enterFunction(String function) {
        ProfilerEventType.TYPE_FUNCTION.enter(function);
    }

    public static void enterTag(String tag) {
        ProfilerEventType.TYPE_TAG.enter(tag);
    }

    public static void enterBlock(String dimension, int x, int y, int z, String command) {
        ProfilerEventType.TYPE_BLOCK.enter(x, y, z, dimension, command);
    }

    public static void enterCommand(int line, String command) {
        if(!CommandProfilerExtensions.functionLineNumbers) line = 0;
        ProfilerEventType.TYPE_COMMAND.enter(line, command);
    }

    public static void enterMacroFunction(String function) {
        ProfilerEventType.TYPE_MACRO_FUNCTION.enter(function);
    }

    public static void enterMacroCommand(int line, String command) {
        if(!CommandProfilerExtensions.functionLineNumbers) line = 0;
        ProfilerEventType.TYPE_MACRO_COMMAND.enter(line, command);
    }

    public static void enterMacroFunctionInstantiation(String function) {
        ProfilerEventType.TYPE_MACRO_FUNCTION_INSTANTIATION.enter(function);
    }

    public static void enterMacroCommandInstantiation(int line, String command) {
        if(!CommandProfilerExtensions.functionLineNumbers) line = 0;
        ProfilerEventType.TYPE_MACRO_COMMAND_INSTANTIATION.enter(line, command);
    }
    
    public static void exit() {
        ProfilerEventType.TYPE_EXIT.enter();
    }

    static void addEvent(long timeNanos, int type) {
        eventListData.add(type);
        eventListData.add(timeNanos);
        if(withMemoryUsage) {
            eventListData.add(getMemoryBytes());
        }
    }

    private static final ThreadMXBean threadMxBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    static {
        if(threadMxBean.isThreadAllocatedMemorySupported()) {
            threadMxBean.setThreadAllocatedMemoryEnabled(true);
        }else {
            Profiler.LOGGER.warn("Thread allocated memory is not supported. Will not be able to collect memory usage.");
        }
    }

    private static long getMemoryBytes() {
        if(!CommandProfilerExtensions.memoryUsage) return -1;
        if(threadMxBean.isThreadAllocatedMemorySupported()) {
            return threadMxBean.getCurrentThreadAllocatedBytes();
        }
        return -1;
    }

    private interface CallTreeLike {
        long totalDuration();
        long totalMemory();
        ProfilerEventType type();
        ProfilerEventContent content();
        int execCount();
        Collection<? extends CallTreeLike> children();
    }

    private record CallTree(long totalDuration, long totalMemory, ProfilerEventType type, ProfilerEventContent content, int execCount, Collection<CallTree> children) implements CallTreeLike {
        public CallTreeMut toMutable() {
            CallTreeMut result = new CallTreeMut(totalDuration, totalMemory, type, content, execCount, new HashMap<>(this.children.size()));
            // Parallel stacks: parents holds the mutable parent of each pending child
            Stack<CallTreeMut> parents = new Stack<>();
            Stack<CallTree> stack = new Stack<>();
            for(CallTree child : this.children) {
                parents.push(result);
                stack.push(child);
            }
            while(!stack.isEmpty()) {
                CallTreeMut parent = parents.pop();
                CallTree child = stack.pop();
                Pair<ProfilerEventType, ProfilerEventContent> pair = Pair.of(child.type, child.content);
                CallTreeMut value = parent.children.get(pair);
                if(value != null) {
                    mergeTreeInto(value, child);
                    continue;
                }
                CallTreeMut copy = new CallTreeMut(child.totalDuration, child.totalMemory, child.type, child.content, child.execCount, new HashMap<>(child.children.size()));
                for(CallTree c : child.children) {
                    stack.push(c);
                    parents.push(copy);
                }
                parent.children.put(pair, copy);
            }
            return result;
        }
    }

    private record CallTreeState(long nanosState, long bytesState, ProfilerEventType type, ProfilerEventContent content, ArrayList<CallTree> children) {}

    private static final class CallTreeMut implements CallTreeLike {
        private long totalDuration;
        private long totalMemory;
        private  final ProfilerEventType type;
        private final ProfilerEventContent content;
        private int execCount;
        private final HashMap<Pair<ProfilerEventType, ProfilerEventContent>, CallTreeMut> children;

        private CallTreeMut(long totalDuration, long totalMemory, ProfilerEventType type, ProfilerEventContent content, int execCount, HashMap<Pair<ProfilerEventType, ProfilerEventContent>, CallTreeMut> children) {
            this.totalDuration = totalDuration;
            this.totalMemory = totalMemory;
            this.type = type;
            this.content = content;
            this.execCount = execCount;
            this.children = children;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            var that = (CallTreeMut) obj;
            return this.totalDuration == that.totalDuration &&
                    this.type == that.type &&
                    this.execCount == that.execCount &&
                    this.totalMemory == that.totalMemory &&
                    Objects.equals(this.content, that.content) &&
                    Objects.equals(this.children, that.children);
        }

        @Override
        public int hashCode() {
            return Objects.hash(totalDuration, type, content, totalMemory, execCount, children);
        }

        @Override
        public long totalDuration() {
            return totalDuration;
        }

        @Override
        public long totalMemory() {
            return totalMemory;
        }

        @Override
        public ProfilerEventType type() {
            return type;
        }

        @Override
        public ProfilerEventContent content() {
            return content;
        }

        @Override
        public int execCount() {
            return execCount;
        }

        @Override
        public Collection<? extends CallTreeLike> children() {
            return children.values();
        }
    }

    private static CallTree generateCallTree(EventIterator eventIterator) {
        Stack<CallTreeState> stack = new Stack<>();
        eventIterator.next();
        stack.push(new CallTreeState(eventIterator.currentTimeNanos(), eventIterator.currentMemoryBytes(), eventIterator.currentType(), eventIterator.consumeContent(), new ArrayList<>()));
        while(eventIterator.hasNext()) {
            eventIterator.next();
            if(eventIterator.currentTypeRaw() == TYPE_EXIT.id()) {
                CallTreeState top = stack.pop();
                CallTree tree = new CallTree(eventIterator.currentTimeNanos() - top.nanosState, eventIterator.currentMemoryBytes() - top.bytesState, top.type, top.content, 1, top.children);
                if(stack.isEmpty()) {
                    return tree;
                }
                stack.peek().children.add(tree);
                continue;
            }
            stack.push(new CallTreeState(eventIterator.currentTimeNanos(), eventIterator.currentMemoryBytes(), eventIterator.currentType(), eventIterator.consumeContent(), new ArrayList<>()));
        }
        LOGGER.warn("tried to generate a call tree from an unfinished call tree");
        return new CallTree(0, 0, ProfilerEventType.TYPE_ROOT, null, 0, List.of());
    }

    private static class WriterState {

        private final BooleanArrayList writerDepth = new BooleanArrayList();
        private final ArrayDeque<PrintCallTreeAction> actions = new ArrayDeque<>();
        private final Consumer<String> writer;

        private WriterState(Consumer<String> writer) {
            this.writer = writer;
        }

        public void writeLine(String text) {
            StringBuilder builder = new StringBuilder(writerDepth.size() * 3 + text.length());
            for(int i = 0; i < writerDepth.size(); i++) {
                boolean hasNext = writerDepth.getBoolean(i);
                boolean top = i + 1 == writerDepth.size();
                if(!hasNext) {
                    if(top) {
                        builder.append("┗━ ");
                    }else {
                        builder.append("   ");
                    }
                }else {
                    if(top) {
                        builder.append("┣━ ");
                    }else {
                        builder.append("┃  ");
                    }
                }
            }
            builder.append(text);
            writer.accept(builder.toString());
        }
    }

    private static void printCallTreeValue(CallTreeLike tree, WriterState writer) {
        int execCount = tree.execCount();
        long selfDuration = tree.totalDuration();
        long selfMemory = tree.totalMemory();
        for(CallTreeLike child : tree.children()) {
            selfDuration -= child.totalDuration();
            selfMemory -= child.totalMemory();
        }
        if(execCount != 0) selfDuration /= execCount;
        if(execCount != 0) selfMemory /= execCount;
        String display = tree.type().prettyPrint(tree.content());
        String base = "x" + execCount + " " + display + " @ " + selfDuration + "ns self";
        if(selfMemory == 0) {
            writer.writeLine(base);
        }else {
            writer.writeLine(base + " + " + selfMemory + " bytes self");
        }
    }

    private static Iterator<? extends CallTreeLike> getSortedIterator(boolean sort, Collection<? extends CallTreeLike> children) {
        if(sort) {
            ArrayList<? extends CallTreeLike> sortedChildren = new ArrayList<>(children);
            sortedChildren.sort(Comparator.comparingLong(a -> a.execCount() == 0 ? 0 : -a.totalDuration() / a.execCount()));
            return sortedChildren.iterator();
        }
        return children.iterator();
    }

    private record PrintCallTreeAction(int action, CallTreeLike tree) {}

    private static final int PRINT_ACTION_BEGIN = 0;
    private static final int PRINT_ACTION_LAST = 1;
    private static final int PRINT_ACTION_END = 2;
    private static final int PRINT_ACTION_ELEMENT = 3;

    private static void printCallTree(boolean sort, WriterState state, CallTreeLike tree) {
        printCallTreeValue(tree, state);
        state.actions.addFirst(new PrintCallTreeAction(PRINT_ACTION_BEGIN, null));
        Iterator<? extends CallTreeLike> it = getSortedIterator(sort, tree.children());
        while(it.hasNext()) {
            CallTreeLike child = it.next();
            if(!it.hasNext()) {
                state.actions.addFirst(new PrintCallTreeAction(PRINT_ACTION_LAST, null));
            }
            state.actions.addFirst(new PrintCallTreeAction(PRINT_ACTION_ELEMENT, child));
        }
        state.actions.addFirst(new PrintCallTreeAction(PRINT_ACTION_END, null));
        while(!state.actions.isEmpty()) {
            PrintCallTreeAction action = state.actions.removeLast();
            switch(action.action) {
                case PRINT_ACTION_BEGIN -> {
                    state.writerDepth.push(true);
                }
                case PRINT_ACTION_LAST -> {
                    state.writerDepth.set(state.writerDepth.size() - 1, false);
                }
                case PRINT_ACTION_END -> {
                    state.writerDepth.popBoolean();
                }
                case PRINT_ACTION_ELEMENT -> {
                    printCallTreeValue(action.tree, state);
                    ArrayList<PrintCallTreeAction> newActions = new ArrayList<>();
                    newActions.add(new PrintCallTreeAction(PRINT_ACTION_BEGIN, null));
                    Iterator<? extends CallTreeLike> c = getSortedIterator(sort, action.tree.children());
                    while(c.hasNext()) {
                        CallTreeLike child = c.next();
                        if(!c.hasNext()) {
                            newActions.add(new PrintCallTreeAction(PRINT_ACTION_LAST, null));
                        }
                        newActions.add(new PrintCallTreeAction(PRINT_ACTION_ELEMENT, child));
                    }
                    newActions.add(new PrintCallTreeAction(PRINT_ACTION_END, null));
                    // Queue the child actions so they run next, in order
                    for(int i = newActions.size() - 1; i >= 0; i--) {
                        state.actions.addLast(newActions.get(i));
                    }
                }
            }
        }
    }

    private static class BytesCallTreeTracker {
        private final Object2IntOpenHashMap<String> stringsMap = new Object2IntOpenHashMap<>();
        private final ArrayList<String> strings = new ArrayList<>();

        public int getString(String str) {
            return stringsMap.computeIfAbsent(str, x -> {
                strings.add((String) x);
                return stringsMap.size();
            });
        }
    }

    private static void writeVarInt(int value, DataOutputStream output) throws IOException {
        while(true) {
            if ((value & ~0x7F) == 0) {
                output.writeByte(value);
                return;
            }else {
                output.writeByte((value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }

    private static void writeVarLong(long value, DataOutputStream output) throws IOException {
        while(true) {
            if ((value & ~0x7FL) == 0L) {
                output.writeByte((int) value);
                return;
            }else {
                output.writeByte((int) ((value & 0x7FL) | 0x80L));
                value >>>= 7;
            }
        }
    }

    private static void treeValueToBytes(CallTreeLike tree, DataOutputStream output, DataOutputStream memoryExt, BytesCallTreeTracker tracker) throws IOException {
        writeVarInt(tree.execCount(), output);
        writeVarLong(tree.totalDuration(), output);
        if(CommandProfilerExtensions.memoryUsage) writeVarLong(tree.totalMemory(), memoryExt);
        writeVarInt(tree.type().id(), output);
        int intOff = 0;
        int strOff = 0;
        for(String input : tree.type().inputs) {
            switch(input.charAt(0)) {
                case 'I' -> {
                    writeVarInt(tree.content().nthInt(intOff), output);
                    intOff++;
                }
                case 'S' -> {
                    writeVarInt(tracker.getString(tree.content().nthString(strOff)), output);
                    strOff++;
                }
                default -> throw new RuntimeException("Unhandled input: " + input);
            }
        }
    }

    private static void treeToBytes(DataOutputStream output, CallTreeLike inputTree) throws IOException {
        BytesCallTreeTracker tracker = new BytesCallTreeTracker();
        ByteArrayOutputStream eventTypesBytes = new ByteArrayOutputStream();
        DataOutputStream eventTypes = new DataOutputStream(eventTypesBytes);
        writeVarInt(ProfilerEventType.EVENT_TYPES.size() - 1, eventTypes);
        for(ProfilerEventType eventType : ProfilerEventType.EVENT_TYPES) {
            if(eventType == TYPE_EXIT) continue;
            writeVarInt(eventType.id(), eventTypes);
            writeVarInt(tracker.getString(eventType.name()), eventTypes);
            writeVarInt(eventType.inputs.length, eventTypes);
            for(String input : eventType.inputs) {
                writeVarInt(tracker.getString(input), eventTypes);
            }
        }
        ByteArrayOutputStream treeExtBytes = new ByteArrayOutputStream();
        DataOutputStream treeExt = new DataOutputStream(treeExtBytes);
        ByteArrayOutputStream memoryExtBytes = new ByteArrayOutputStream();
        DataOutputStream memoryExt = new DataOutputStream(memoryExtBytes);
        Stack<CallTreeLike> stack = new Stack<>();
        stack.push(inputTree);
        while(!stack.isEmpty()) {
            CallTreeLike tree = stack.pop();
            treeValueToBytes(tree, treeExt, memoryExt, tracker);
            writeVarInt(tree.children().size(), treeExt);
            ArrayList<CallTreeLike> children = new ArrayList<>(tree.children());
            for(int i = children.size() - 1; i >= 0; i--) {
                stack.push(children.get(i));
            }
        }
        ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
        DataOutputStream content = new DataOutputStream(contentBytes);
        writeVarInt(ProfilerExtension.extensions().length, content);
        for(ProfilerExtension ext : ProfilerExtension.extensions()) {
            writeVarInt(tracker.getString(ext.id()), content);
            boolean enabled = ext.get();
            writeVarInt(enabled ? 1 : 0, content);
            if(enabled) {
                switch (ext.id()) {
                    case "cmdprof:tree" -> {
                        writeVarLong(treeExtBytes.size(), content);
                        content.write(treeExtBytes.toByteArray());
                    }
                    case "cmdprof:memory_usage" -> {
                        writeVarLong(memoryExtBytes.size(), content);
                        content.write(memoryExtBytes.toByteArray());
                    }
                    case "cmdprof:event_types" -> {
                        writeVarLong(eventTypesBytes.size(), content);
                        content.write(eventTypesBytes.toByteArray());
                    }
                    default -> {
                        writeVarLong(0, content);
                    }
                }
            }
        }
        // Header: magic, format version, then the string table
        output.writeBytes("\u007fCMDPROF");
        output.writeByte(3);
        writeVarInt(tracker.strings.size(), output);
        for(String string : tracker.strings) {
            byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
            writeVarInt(bytes.length, output);
            output.write(bytes);
        }
        output.write(contentBytes.toByteArray());
    }

    private static void mergeTreeInto(CallTreeMut first, CallTree second) {
        if(first == null) return;
        if(second == null) return;
        for(CallTree child : second.children) {
            Pair<ProfilerEventType, ProfilerEventContent> pair = Pair.of(child.type, child.content);
            CallTreeMut value = first.children.get(pair);
            if(value != null) {
                mergeTreeInto(value, child);
                continue;
            }
            first.children.put(pair, child.toMutable());
        }
        first.totalDuration += second.totalDuration;
        first.totalMemory += second.totalMemory;
        first.execCount += second.execCount;
    }

    private static class EventIterator {
        private final int stepSize;
        private int indexStr = 0;
        private int indexInt = 0;
        private int index;

        public EventIterator() {
            stepSize = withMemoryUsage ? 3 : 2;
            index = -stepSize;
        }

        public void next() {
            index += stepSize;
        }

        public boolean hasNext() {
            return index + stepSize < eventListData.size();
        }

        public int currentTypeRaw() {
            return (int) eventListData.getLong(index);
        }

        public long currentTimeNanos() {
            return eventListData.getLong(index + 1);
        }

        public long currentMemoryBytes() {
            if(!withMemoryUsage) return -1;
            return eventListData.getLong(index + 2);
        }

        public ProfilerEventType currentType() {
            return ProfilerEventType.EVENT_TYPES_ID.get(currentTypeRaw());
        }

        public ProfilerEventContent consumeContent() {
            int ints = indexInt;
            int strs = indexStr;
            ProfilerEventType type = currentType();
            indexInt += type.intCount;
            indexStr += type.stringCount;
            return new ProfilerEventContent(ints, strs, type.intCount, type.stringCount);
        }
    }

    public static void collectEvents() {
        if(eventListData.isEmpty()) return;
        ArrayList<CallTree> children = new ArrayList<>();
        long totalTime = 0;
        long totalMemory = 0;
        EventIterator eventIterator = new EventIterator();
        while(eventIterator.hasNext()) {
            CallTree tree = generateCallTree(eventIterator);
            totalTime += tree.totalDuration;
            totalMemory += tree.totalMemory;
            children.add(tree);
        }
        clearEvents();
        previousTree = new CallTree(totalTime, totalMemory, TYPE_ROOT, null, 1, children);
        if(CommandProfilerExtensions.localProfile) {
            mergeTreeInto(mergedTree, previousTree);
        }else {
            clearMergedTree();
        }
        if(WebsocketApi.isConnected()) {
            mergeTreeInto(onlineTree, previousTree);
        }
        if(!CommandProfilerExtensions.localTrace) {
            clearPreviousTree();
        }
        withMemoryUsage = CommandProfilerExtensions.memoryUsage;
    }


    static void clearMergedTree() {
        mergedTree = new CallTreeMut(0L, 0L, TYPE_ROOT, null, 0, new HashMap<>());
    }

    static void clearPreviousTree() {
        previousTree = new CallTree(0, 0, TYPE_ROOT, null, 0, List.of());
    }

    private static void jsonEventDetails(CallTreeLike tree, StringBuilder sb) {
        sb.append("{\"type\":");
        insertJsonString(tree.type().name(), sb);
        int intOff = 0;
        int strOff = 0;
        for(String input : tree.type().inputs) {
            sb.append(',');
            insertJsonString(input.substring(1), sb);
            sb.append(':');
            switch(input.charAt(0)) {
                case 'I' -> {
                    sb.append(tree.content().nthInt(intOff));
                    intOff++;
                }
                case 'S' -> {
                    insertJsonString(tree.content().nthString(strOff), sb);
                    strOff++;
                }
                default -> throw new RuntimeException("Unhandled input: " + input);
            }
        }
        sb.append('}');
    }

    private static void treeToJson(CallTreeLike tree, StringBuilder sb) {
        Stack<CallTreeLike> stack = new Stack<>();
        stack.push(tree);
        while(!stack.isEmpty()) {
            CallTreeLike top = stack.pop();
            if(top != null ) {
                sb.append("{\"event\":");
                jsonEventDetails(top, sb);
                sb.append(",\"execution_count\":").append(top.execCount());
                sb.append(",\"total_ns\":").append(top.totalDuration());
                if(CommandProfilerExtensions.memoryUsage) sb.append(",\"total_bytes\":").append(top.totalMemory());
                sb.append(",\"children\":[");
                // null marks the end of this node's children list
                stack.push(null);
                ArrayList<? extends CallTreeLike> children = new ArrayList<>(top.children());
                for(int i = children.size() - 1; i >= 0; i--) {
                    stack.push(children.get(i));
                }
            }else {
                if(stack.isEmpty()) break;
                if(stack.peek() == null) {
                    sb.append("]}");
                }else {
                    sb.append("]},");
                }
            }
        }
        sb.append("]}");
    }

    public static String getJsonCallTree() {
        StringBuilder result = new StringBuilder();
        treeToJson(mergedTree, result);
        return result.toString();
    }

    public static String getJsonTraceTree() {
        StringBuilder result = new StringBuilder();
        treeToJson(previousTree, result);
        return result.toString();
    }

    public static byte[] getBytesCallTree() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            treeToBytes(output, mergedTree);
        }catch(IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    public static byte[] getBytesTraceTree() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            treeToBytes(output, previousTree);
        }catch(IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    public static byte[] takeOnlineTree() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            treeToBytes(output, onlineTree);
        }catch(IOException e) {
            throw new RuntimeException(e);
        }
        resetOnline();
        return bytes.toByteArray();
    }

    public static void printTrace() {
        LOGGER.info("--- Trace Results ---");
        LOGGER.info("");
        printCallTree(false, new WriterState(data -> LOGGER.info(" {}", data)), previousTree);
        LOGGER.info("");
        LOGGER.info("---------------------");
    }

    public static void printEvents() {
        LOGGER.info("--- Profiler Results ---");
        LOGGER.info("");
        printCallTree(true, new WriterState(data -> LOGGER.info(" {}", data)), mergedTree);
        LOGGER.info("");
        LOGGER.info("------------------------");
    }

    private static CallTree previousTree = new CallTree(0, 0, TYPE_ROOT, null, 0, List.of());
    private static CallTreeMut mergedTree = new CallTreeMut(0L, 0L, TYPE_ROOT, null, 0, new HashMap<>());
    private static CallTreeMut onlineTree = new CallTreeMut(0L, 0L, TYPE_ROOT, null, 0, new HashMap<>());

    private static void clearEvents() {
        eventListData.clear();
        eventListContentString.clear();
        eventListContentInt.clear();
    }

    public static void reset() {
        clearEvents();
        previousTree = new CallTree(0, 0, TYPE_ROOT, null, 0, List.of());
        mergedTree = new CallTreeMut(0L, 0L, TYPE_ROOT, null, 0, new HashMap<>());
        resetOnline();
    }

    public static void resetOnline() {
        onlineTree = new CallTreeMut(0L, 0L, TYPE_ROOT, null, 0, new HashMap<>());
    }

    private static void insertJsonString(String input, StringBuilder sb) {
        sb.ensureCapacity(input.length());
        sb.append('"');
        for (int i = 0; i<input.length(); i++){
            final char  c = input.charAt(i);
            switch (c){
                case '\\' -> sb.append("\\\\");
                case '"' -> sb.append("\\\"");
                case '/' -> sb.append("\\/");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c <= 0x1f) {
                        String hex = Integer.toHexString(c);
                        if (hex.length() == 1) {
                            sb.append("\\u000");
                            sb.append(hex);
                        } else {
                            sb.append("\\u00");
                            sb.append(hex);
                        }
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        sb.append('"');
    }
}
