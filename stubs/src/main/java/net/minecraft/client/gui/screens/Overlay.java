// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay (only the members this mod calls).
package net.minecraft.client.gui.screens;

/** A full-window overlay (e.g. resource loading) that blocks input while set. */
public abstract class Overlay {
}
