// Stand-in for Brigadier (not served here): CommandSyntaxException, a parse or command error.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    // input null and cursor -1 when the error has no position.
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    public String getRawMessage() { return message; }

    // Up to 10 characters before the cursor, then "<--[HERE]"; null without a position.
    public String getContext() {
        if (input == null || cursor < 0) { return null; }
        int end = Math.min(input.length(), cursor);
        String prefix = end > 10 ? "..." : "";
        return prefix + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
