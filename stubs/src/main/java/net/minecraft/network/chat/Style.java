// Stand-in for Minecraft's Style (the game is not served here): text decoration and click action.
package net.minecraft.network.chat;

/**
 * Keeps only underline, italics and click; Minecraft's Style has more.
 */
public record Style(Boolean underlined, Boolean italic, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withUnderlined(Boolean value) { return new Style(value, italic, clickEvent); }
    public Style withItalic(Boolean value) { return new Style(underlined, value, clickEvent); }
    public Style withClickEvent(ClickEvent event) { return new Style(underlined, italic, event); }
}
