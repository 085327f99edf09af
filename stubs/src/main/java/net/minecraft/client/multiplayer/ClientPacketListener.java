// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (only the members this mod calls).
package net.minecraft.client.multiplayer;

/** The client's connection; payloads travel through NeoForge's PacketDistributor stand-in instead. */
public class ClientPacketListener {
}
