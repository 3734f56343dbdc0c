// Stand-in for Minecraft's ClickEvent (the game is not served here): what clicking a text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
