// Stand-in for Minecraft's FunctionInstantiationException (the game is not served here): a function that cannot be instantiated.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public class FunctionInstantiationException extends Exception {
    private final Component message;

    public FunctionInstantiationException(Component message) {
        super(message.getString());
        this.message = message;
    }

    public Component messageComponent() { return message; }
}
