/*
 * Checks the player-facing settings and tools of the mod, each test starting from its own World:
 * the creative tab's item order, the hug key being rebound on a config reload, three kinds of
 * config switch that stop the scare a player's hit causes, and the stats key with its request and
 * sync packets and two screens. It also covers anim book toggles saved to a JSON file and read
 * back, and the fight, set and train commands. Shared helpers read the last command reply, click
 * widgets at their centre and reset AnimBookData's static state by reflection. ModConfig.CONFIG is
 * static, so values changed here outlive the test that sets them.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.client.resource.pojo.MaidModelInfo;
import com.github.tartaricacid.touhoulittlemaid.entity.info.ServerCustomPackLoader;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import standin.World;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A2 to A4 and B23 to B25: creative tab, keys, settings, stats screens, anim book, commands. */
class SettingsJobsTest {

    // ── A2 ──
    @Test
    void creativeTabListsTheItemsInOrder() {
        // The World is built only for its side effects, which register the tab and items read
        // below.
        new World();
        List<String> shown = BuiltInRegistries.CREATIVE_MODE_TAB
                .get(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "maid_cute_activity_tab"))
                .getDisplayItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
        // Compares item paths in display order, so both a missing item and a reordered one fail
        // the test.
        assertEquals(List.of("wine_fox_bell", "wine_fox_alloy_bell", "silences_stick", "hand", "palm", "mealbell",
                "requst_paper", "wine_fox_fur", "winefoxfur_bed", "fox_totem", "animbook", "comb", "wine_fox_scarf"), shown);
    }

    // ── A3 ──
    @Test
    void changedKeyCodeIsAppliedWhenTheConfigReloads() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.lookAt(maid);
        // Takes the container's first config as the one holding hugKeyCode; the reload event below
        // is posted for it.
        net.neoforged.fml.config.ModConfig config = w.launcher.container.getConfigs().get(0);
        try {
            // Setting the value alone is not enough: the test expects the new key code to take
            // effect only once the Reloading event reaches the mod bus.
            ModConfig.CONFIG.hugKeyCode.set(90);
            w.launcher.modBus.post(new ModConfigEvent.Reloading(config));
            assertEquals(90, HugAnimClient.getHugKey().getKey().getValue());
            // Pressing a key other than the configured one must start no hug; the check on "anim
            // 106" without a maid suffix covers every entity.
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(72));
            w.tick();
            assertFalse(w.saw("anim 106"));
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(90));
            w.tick();
            assertTrue(w.saw("anim 106 maid#" + maid.getId()));
        } finally {
            ModConfig.CONFIG.hugKeyCode.set(ModConfig.CONFIG.hugKeyCode.getDefault());
            w.launcher.modBus.post(new ModConfigEvent.Reloading(config));
        }
    }

    // ── A4: one switch of each kind, on the scare a player's hit gives ──
    @Test
    void gateOffStopsTheJob() {
        World w = new World();
        EntityMaid on = w.spawnMaid(1, 64, 0, true);
        // The first maid proves that a hit scares her while the switch is on; a second maid is
        // then spawned after the switch, so her state starts fresh.
        w.attack(on);
        assertTrue(ScareAnimClient.isScareActive(on));
        ModConfig.CONFIG.scareEnabled.set(false);
        EntityMaid off = w.spawnMaid(-1, 64, 0, true);
        w.attack(off);
        assertFalse(ScareAnimClient.isScareActive(off));
    }

    @Test
    void rangeAtZeroStopsTheJob() {
        World w = new World();
        // A duration of zero seconds leaves no scare time at all, so the hit starts nothing.
        ModConfig.CONFIG.scareDurationSeconds.set(0);
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        w.attack(maid);
        assertFalse(ScareAnimClient.isScareActive(maid));
    }

    @Test
    void raisedThresholdStopsTheJob() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // At 75% of max health, and lower after the hit, she is below the raised threshold of 80,
        // so the test expects no scare.
        maid.setHealth(maid.getMaxHealth() * 0.75F);
        ModConfig.CONFIG.scareMinHealthPercent.set(80);
        w.attack(maid);
        assertFalse(ScareAnimClient.isScareActive(maid));
    }

    // ── B23 ──
    @Test
    void statsKeyOpensStatsScreenAndItsConfigScreen() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        // Known values are set first, but the assertion below reads the live stats, because they
        // may shift during the tick of the key press.
        MaidStatsHandler.setHeart(maid, 81);
        MaidStatsHandler.setSleep(maid, 62);
        MaidStatsHandler.setFood(maid, 43);
        w.lookAt(maid);
        // One press must send a request to the server and bring back a sync that opens the stats
        // screen on the client.
        w.press(MaidStatsClientEvents.getMaidStatsKey());
        assertTrue(w.saw("packet maid_cute_activity:maid_stats_request -> server"));
        assertTrue(w.saw("packet maid_cute_activity:maid_stats_sync -> client"));
        Screen stats = assertInstanceOf(MaidStatsScreen.class, w.mc.screen);
        GuiGraphics g = new GuiGraphics();
        stats.render(g, 0, 0, 0F);
        // Her stats as the server holds them now (the tick of the key press lets them drift a point).
        MaidStatsHandler.MaidStats now = MaidStatsHandler.getOrCreateStats(maid);
        // Keeps each drawn text ending in "/100" and takes its last word; for example, a call
        // ending in " 81/100" gives "81/100", and the order must be heart, sleep, food.
        assertEquals(List.of(now.heart + "/100", now.sleep + "/100", now.food + "/100"),
                g.calls.stream().filter(c -> c.endsWith("/100")).map(c -> c.substring(c.lastIndexOf(' ') + 1)).toList());
        click(stats, "gui.maid_cute_activity.config_button");
        Screen config = assertInstanceOf(MaidStatsConfigScreen.class, w.mc.screen);
        click(config, "gui.maid_cute_activity.back_button");
        // Back must return the very same stats screen instance rather than a new one.
        assertSame(stats, w.mc.screen);
    }

    @Test
    void statsKeyAtAnotherOwnersMaidOpensNothing() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(1, 64, 0, false);
        // Her owner is another player, so the key press still sends a request, but the test
        // expects no screen to open.
        maid.tame(new ServerPlayer(w.server, w.level, "Other"));
        w.lookAt(maid);
        w.press(MaidStatsClientEvents.getMaidStatsKey());
        assertTrue(w.saw("packet maid_cute_activity:maid_stats_request -> server"));
        assertNull(w.mc.screen);
    }

    // ── B24 ──
    @Test
    void animBookTogglesAreSavedReadBackAndStopScareForThoseMaids() throws Exception {
        World w = new World();
        String modelId = "touhou_little_maid:animbook_test";
        // Registers the test model so the anim book lists it among its models.
        ServerCustomPackLoader.SERVER_MAID_MODELS.putInfo(new MaidModelInfo(ResourceLocation.parse(modelId), "Test"));
        EntityMaid maid = w.spawnMaid(1, 64, 0, true);
        maid.setModelId(modelId);
        w.hold(new ItemStack(ModItems.ANIMBOOK.get()));
        w.use();
        AnimBookScreen book = assertInstanceOf(AnimBookScreen.class, w.mc.screen);
        book.selectModel(book.getModels().stream().filter(i -> i.getModelId().toString().equals(modelId)).findFirst().orElseThrow());
        // The first checkbox on the book is taken to be the YSM toggle.
        Checkbox ysm = (Checkbox) book.children().stream().filter(c -> c instanceof Checkbox).findFirst().orElseThrow();
        clickAt(book, ysm);
        // A single click must already have written the file in the config folder; no save call is
        // made.
        Path file = FMLPaths.CONFIGDIR.get().resolve("maid_cute_activity_animbook.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertTrue(saved.get("excludeYsm").getAsBoolean());
        // Only checks that the id text appears somewhere in the array's JSON.
        assertTrue(saved.getAsJsonArray("excludedModels").toString().contains(modelId));
        // A new session reads the file back.
        restartAnimBookData();
        assertTrue(AnimBookData.isModelExcluded(modelId));
        assertTrue(AnimBookData.isYsmExcluded());
        // With her model excluded, a hit must not scare her.
        w.attack(maid);
        assertFalse(ScareAnimClient.isScareActive(maid));
        // Clicking the same checkbox again turns YSM exclusion off; the model exclusion is left as
        // it was.
        clickAt(book, ysm);
        assertFalse(AnimBookData.isYsmExcluded());
    }

    // ── B25 ──
    @Test
    void fightOnMakesNearbyMaidsFightAndOffStopsIt() {
        World w = new World();
        // Two maids one block apart; after fight mode is turned on, at least one must lose health
        // within 3 ticks.
        EntityMaid a = w.spawnMaid(2, 64, 0, true);
        EntityMaid b = w.spawnMaid(3, 64, 0, true);
        assertTrue(reply(w.command("fight on")).startsWith("Fight mode ON"));
        w.tick(3);
        assertTrue(a.getHealth() < a.getMaxHealth() || b.getHealth() < b.getMaxHealth());
        assertEquals("Fight mode OFF.", reply(w.command("fight off")));
        // Health is refilled after the mode is turned off, so any loss in the next 40 ticks would
        // show that fighting went on.
        a.setHealth(a.getMaxHealth());
        b.setHealth(b.getMaxHealth());
        w.tick(40);
        assertEquals(a.getMaxHealth(), a.getHealth());
        assertEquals(b.getMaxHealth(), b.getHealth());
    }

    @Test
    void setStatsOnTheLookedAtMaid() {
        World w = new World();
        EntityMaid maid = w.spawnMaid(3, 64, 0, true);
        w.lookAt(maid);
        // Only the first reply's wording is checked; the other two commands are verified through
        // the stored stats.
        assertTrue(reply(w.command("set heart 90")).startsWith("Set heart to 90 for "));
        w.command("set sleep 15");
        w.command("set food 5");
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
        assertEquals(List.of(90, 15, 5), List.of(stats.heart, stats.sleep, stats.food));
    }

    @Test
    void trainOnGathersNearbyMaidsBehindTheHeadAndOffReleasesThem() {
        World w = new World();
        // The head stands 5 blocks from the near maid and 27 from the far one, so the gathering
        // reach lies between those distances.
        EntityMaid head = w.spawnMaid(3, 64, 0, true);
        EntityMaid near = w.spawnMaid(8, 64, 0, true);
        EntityMaid far = w.spawnMaid(30, 64, 0, true);
        w.lookAt(head);
        assertTrue(reply(w.command("set train on")).startsWith("Train mode ON"));
        w.tick();
        assertTrue(near.guiOpening);
        assertFalse(far.guiOpening);
        // A single tick must bring the near maid within 1.5 blocks of the head.
        assertTrue(near.distanceTo(head) < 1.5);
        assertTrue(reply(w.command("set train off")).startsWith("Train mode OFF"));
        assertFalse(near.guiOpening);
        assertFalse(TrainHandler.isMember(near.getUUID()));
    }

    @Test
    void setWhileLookingAtNothingFails() {
        World w = new World();
        w.lookAt(null);
        // A null target must give this exact reply instead of changing any maid.
        assertEquals("You must be looking at a tamed maid", reply(w.command("set heart 50")));
    }

    /**
     * Returns the newest message sent to the command source; if there are none, get(-1) throws.
     */
    private static String reply(CommandSourceStack source) {
        return source.messages.get(source.messages.size() - 1).getString();
    }

    /** Clicks, as the player does, the screen's button whose label is the given key. */
    private static void click(Screen screen, String label) {
        // The label must match the button text exactly, and orElseThrow fails the test if no
        // button has it.
        AbstractWidget button = screen.children().stream()
                .filter(c -> c instanceof Button b && b.getMessage().getString().equals(label))
                .map(c -> (AbstractWidget) c).findFirst().orElseThrow();
        clickAt(screen, button);
    }

    private static void clickAt(Screen screen, AbstractWidget widget) {
        // Clicks the centre of the widget with button 0; for x 10 and width 20 that is 20.0. The
        // assert requires the screen to report the click as handled.
        assertTrue(screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0));
    }

    /** The client starting again: AnimBookData forgets what it holds and reads its file on next use. */
    @SuppressWarnings("unchecked")
    private static void restartAnimBookData() throws Exception {
        // The fields are looked up by name, so renaming any of them in AnimBookData makes this
        // throw NoSuchFieldException.
        Field loaded = AnimBookData.class.getDeclaredField("loaded");
        Field models = AnimBookData.class.getDeclaredField("EXCLUDED_MODELS");
        Field ysm = AnimBookData.class.getDeclaredField("excludeYsm");
        loaded.setAccessible(true);
        models.setAccessible(true);
        ysm.setAccessible(true);
        ((Set<String>) models.get(null)).clear();
        ysm.set(null, false);
        // Clearing loaded last means the next query reloads the file, replacing the emptied values
        // with what was saved.
        loaded.set(null, false);
    }
}
