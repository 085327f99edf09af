/*
 * Boots the mod through Launcher and checks what its start registered against the mod's own
 * resources, sources and config: the modId in mods.toml, network payloads, items, sounds, the bed
 * block and block entity, baubles, commands and key mappings. A second test boots again and checks
 * the one config the container holds and a few entry defaults. The subscriber check compares the
 * classes Launcher recorded with names scanned from the main source tree, so the tests must run
 * with the project root as working directory.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import standin.Launcher;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the loader's start registers, and the mod's config. */
class BootTest {
    private static final String MOD = "maid_cute_activity";

    @Test
    void bootRegistersEverything() throws Exception {
        Launcher l = Launcher.boot();

        try (InputStream in = BootTest.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            // Takes the first quoted modId assignment in the whole file; if there is none, find
            // fails the assert below.
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            assertEquals(MaidCuteActivity.MOD_ID, m.group(1));
            assertEquals(MaidCuteActivity.MOD_ID, l.modId);
        }

        // The registrar refuses a second registration of an id, so a duplicate fails the boot itself.
        assertEquals(37, PayloadRegistrar.registrations().size());
        // Besides the count, every payload id must sit in the mod's namespace.
        assertTrue(PayloadRegistrar.registrations().keySet().stream().allMatch(id -> id.getNamespace().equals(MOD)));

        // Both sides are sorted simple names, so registration order is ignored but duplicates
        // still count: a class found twice in source must be recorded twice.
        assertEquals(annotatedClassesInSource(), l.subscribers.stream().map(Class::getSimpleName).sorted().toList());

        assertEquals(13, BuiltInRegistries.ITEM.keySet().stream().filter(k -> k.getNamespace().equals(MOD)).count());
        assertEquals(46, BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(k -> k.getNamespace().equals(MOD)).count());
        // One id names both the block and its block entity type, so both lookups use it.
        ResourceLocation bed = ResourceLocation.fromNamespaceAndPath(MOD, "winefoxfur_bed");
        assertSame(ModBlocks.WINE_FOX_FUR_BED.get(), BuiltInRegistries.BLOCK.get(bed));
        assertSame(ModBlocks.WINE_FOX_FUR_BED_ENTITY.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(bed));

        assertEquals(3, l.baubles.size());
        // Each of the three bell, totem and scarf items must resolve to its own bauble class.
        assertInstanceOf(WineFoxAlloyBellBauble.class, l.baubles.getBauble(new ItemStack(ModItems.WINE_FOX_ALLOY_BELL.get())));
        assertInstanceOf(FoxTotemBauble.class, l.baubles.getBauble(new ItemStack(ModItems.FOX_TOTEM.get())));
        assertInstanceOf(WineFoxScarfBauble.class, l.baubles.getBauble(new ItemStack(ModItems.WINE_FOX_SCARF.get())));

        // containsAll lets other root commands exist alongside these two.
        assertTrue(l.commands.getRoot().getChildren().stream().map(CommandNode::getName).toList().containsAll(List.of("fight", "set")));

        // toMap throws on a repeated mapping name, so two key mappings with the same name fail the
        // test before any comparison.
        Map<String, Integer> keys = l.keyMappings.stream()
                .collect(Collectors.toMap(KeyMapping::getName, k -> k.getKey().getValue()));
        ModConfig c = ModConfig.CONFIG;
        // Compares each mapping's bound key code with the config's current value.
        assertEquals(c.chokeEventKeyCode.get(), keys.get("key.maid_cute_activity.choke"));
        assertEquals(c.hugKeyCode.get(), keys.get("key.maid_cute_activity.hug"));
        assertEquals(c.petHeadKeyCode.get(), keys.get("key.maid_cute_activity.pet_head"));
        assertEquals(c.tailBrushKeyCode.get(), keys.get("key.maid_cute_activity.tail_brush"));
        assertEquals(c.maidStatsKeyCode.get(), keys.get("key.maid_cute_activity.maid_stats"));
        assertEquals(c.nightRaidKeyCode.get(), keys.get("key.maid_cute_activity.night_raid_exit"));
    }

    /** The mod's config is registered with the loader and its entries start at their defaults.
     *  (A value set on an entry being what the code reads is SettingsJobsTest's A4 tests.) */
    @Test
    void configIsRegisteredWithItsDefaults() {
        Launcher l = Launcher.boot();
        // Exactly one config may be registered; the get(0) below relies on this.
        assertEquals(1, l.container.getConfigs().size());
        net.neoforged.fml.config.ModConfig config = l.container.getConfigs().get(0);
        assertEquals(net.neoforged.fml.config.ModConfig.Type.COMMON, config.getType());
        assertSame(ModConfig.CONFIG_SPEC, config.getSpec());
        assertEquals(MOD, config.getModId());
        assertEquals(true, ModConfig.CONFIG.scareEnabled.getDefault());
        assertEquals(3, ModConfig.CONFIG.scareDurationSeconds.getDefault());
        assertEquals(77, ModConfig.CONFIG.maidStatsKeyCode.getDefault());
    }

    /** Simple names of the classes that carry @EventBusSubscriber in the mod's source. */
    private static List<String> annotatedClassesInSource() throws Exception {
        List<String> names = new ArrayList<>();
        Pattern next = Pattern.compile("\\bclass\\s+(\\w+)");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/cn/lanvovik/maid_cute_activity"))) {
            for (Path p : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String src = Files.readString(p);
                // Starts from the first occurrence; an occurrence inside a comment or string
                // counts the same way.
                int at = src.indexOf("@EventBusSubscriber");
                while (at >= 0) {
                    Matcher m = next.matcher(src);
                    // The class name taken is the first class declaration at or after the
                    // annotation, which works because the annotation precedes its class.
                    if (m.find(at)) names.add(m.group(1));
                    // Searching from at + 1 moves past the current occurrence, so a file with two
                    // annotated classes adds two names and the loop ends at -1.
                    at = src.indexOf("@EventBusSubscriber", at + 1);
                }
            }
        }
        // Natural string order, the same order as sorted() in the comparison above.
        names.sort(null);
        return names;
    }
}
