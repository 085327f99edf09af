// Stand-in for Minecraft's net.minecraft.client.ClientRecipeBook (only the members this mod calls).
package net.minecraft.client;

/** The client's copy of the player's recipe book (no recipes are kept). */
public class ClientRecipeBook {
}
