// Stand-in for Minecraft's Objective (the game is not served here): a named score column.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return "[" + name + "]"; }
}
