/*
 * A read-only, scrollable panel that lists the mod's current configuration values, opened on top
 * of another screen and returning to it when closed. init centres a fixed-size panel and places a
 * back button. Each frame, renderBackground draws the panel, render rebuilds the text lines from
 * ModConfig.CONFIG and draws the rows that fall inside the content area. mouseScrolled shifts
 * those rows by changing scrollOffset, which render reads on the next frame. Values are read fresh
 * on every build, so the panel shows what the config holds at that moment and never writes
 * anything back.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Simple read-only in-game config viewer.
 * This screen shows a scrollable overview of the current thresholds/deltas.
 */
public class MaidStatsConfigScreen extends Screen {

    /**
     * Panel size in GUI pixels; init centres it with this, renderBackground fills it, and render
     * derives the bottom edge of the text area from the height.
     */
    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 220;
    /**
     * Colour for the title and ordinary rows; it is written without an alpha byte, unlike
     * HEADER_COLOR.
     */
    private static final int TEXT_COLOR = 0xFFFFFF;
    /**
     * Packed ARGB with an opaque alpha byte, used for rows that begin with "[" (the section
     * headers).
     */
    private static final int HEADER_COLOR = 0xFFFFAA00;

    /**
     * Screen restored by both the back button and onClose, so leaving this viewer returns to
     * wherever it was opened from.
     */
    private final Screen parent;
    /**
     * Top-left corner of the panel, recomputed in init and shared by render and renderBackground
     * so the text, button and background stay aligned.
     */
    private int leftPos;
    private int topPos;

    // Scroll state
    private double scrollOffset = 0;

    /**
     * Protected, so only this package or a subclass can create the screen; the title is a
     * translation key resolved in the player's language.
     */
    protected MaidStatsConfigScreen(Screen parent) {
        super(Component.translatable("gui.maid_cute_activity.config_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the centred position and the back button
        // are rebuilt to match the new size.
        super.init();
        // Centres the panel; for example a 640x480 scaled window gives leftPos = (640 - 280) / 2 =
        // 180 and topPos = (480 - 220) / 2 = 130. A window smaller than the panel yields a
        // negative offset.
        leftPos = (this.width - PANEL_WIDTH) / 2;
        topPos = (this.height - PANEL_HEIGHT) / 2;

        // Back button
        this.addRenderableWidget(
                Button.builder(
                                Component.translatable("gui.maid_cute_activity.back_button"),
                                b -> Minecraft.getInstance().setScreen(parent))
                        .bounds(leftPos + 10, topPos + PANEL_HEIGHT - 30, 60, 20)
                        .build()
        );
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render paints the background (including the panel from renderBackground) and
        // the back button first, so the text drawn below appears on top of them.
        super.render(g, mouseX, mouseY, partialTick);

        // The title sits 8 pixels below the panel's top edge, centred on the panel's horizontal
        // midpoint rather than the window's.
        int titleY = topPos + 8;
        g.drawCenteredString(font, this.title, leftPos + PANEL_WIDTH / 2, titleY, TEXT_COLOR);

        // Build lines
        List<String> lines = buildConfigLines();

        // Content area
        int contentTop = titleY + 14;

        // Apply scroll
        int drawY = contentTop - (int) scrollOffset;
        // The visible text band runs from just under the title to 40 pixels above the panel
        // bottom, leaving room for the back button at topPos + 190; with topPos = 130 that band is
        // 152 to 310, about 158 pixels tall.
        int clipTop = contentTop;
        int clipBottom = topPos + PANEL_HEIGHT - 40;

        // Every row advances drawY by 10 pixels whether it is drawn or not, so scrolling moves the
        // whole list uniformly; the same 10-pixel row height is assumed in mouseScrolled.
        for (String line : lines) {
            // A row is drawn when any part of its 10-pixel height overlaps the band; for example a
            // row at drawY = clipTop - 5 still passes because clipTop + 5 >= clipTop. There is no
            // clipping rectangle, so such a row is drawn in full.
            if (drawY + 10 >= clipTop && drawY <= clipBottom) {
                // Section headers are the only rows built with a leading "[", value rows start
                // with spaces, so this check alone picks the header colour.
                int color = line.startsWith("[") ? HEADER_COLOR : TEXT_COLOR;
                g.drawString(font, line, leftPos + 8, drawY, color);
            }
            drawY += 10;
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base background is drawn first so the panel fill lands over it rather than being
        // covered.
        super.renderBackground(g, mouseX, mouseY, partialTick);

        // Background panel
        g.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT, 0xCC000000);
        // renderOutline takes a width and height, whereas fill on the line above takes two corner
        // coordinates.
        g.renderOutline(leftPos, topPos, PANEL_WIDTH, PANEL_HEIGHT, 0xFFAAAAAA);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The list is rebuilt here only to count its rows, so the scroll limit follows the current
        // number of entries.
        List<String> lines = buildConfigLines();
        // 160 pixels approximates the visible band; the limit is the overflow beyond it. For
        // example 200 rows give 200 * 10 - 160 = 1840 pixels of scroll; 16 rows or fewer give 0.
        int maxScroll = Math.max(0, lines.size() * 10 - 160);
        // When everything fits, the offset is left untouched, so the list stays at its top
        // position.
        if (maxScroll > 0) {
            // Each wheel notch moves 8 pixels; a positive scrollY (wheel up) lowers the offset
            // toward the top, and the clamp keeps it between 0 and maxScroll.
            scrollOffset = Math.clamp(scrollOffset - scrollY * 8, 0, maxScroll);
        }
        // The scroll event is reported as handled even when nothing moved, so it is not passed on
        // further.
        return true;
    }

    /**
     * Builds the display rows in order: bracketed section headers, value rows indented by two
     * spaces, detail rows by four, and an empty string between sections. Every value comes from a
     * .get() call on ModConfig.CONFIG at call time. The method runs once per frame in render and
     * once per wheel event, so any live config change shows up on the next frame. An empty row
     * still takes 10 pixels of height.
     */
    private List<String> buildConfigLines() {
        List<String> lines = new ArrayList<>();
        // All reads in this method go through this single shared config instance.
        ModConfig cfg = ModConfig.CONFIG;

        // Heart stats config
        lines.add("[Heart Stats]");
        // Threshold rows show the raw value returned by get(), with no formatting or unit.
        lines.add("  High Threshold: " + cfg.heartHighThreshold.get());
        lines.add("  Low Threshold: " + cfg.heartLowThreshold.get());
        lines.add("  Owner Nearby Range: " + cfg.heartOwnerNearbyRange.get());
        // Paired rows join a delta and its cooldown with " / ", and every cooldown value gets an
        // "s" suffix for seconds.
        lines.add("  Owner Nearby Delta: " + cfg.heartOwnerNearbyDelta.get()
                + " / Cooldown: " + cfg.heartOwnerNearbyCooldownSeconds.get() + "s");
        lines.add("  Follow Mode Delta: " + cfg.heartFollowModeDelta.get()
                + " / Cooldown: " + cfg.heartFollowModeCooldownSeconds.get() + "s");
        lines.add("  Loneliness Enter Delta: " + cfg.heartLonelinessEnterDelta.get()
                + " / Cooldown: " + cfg.heartLonelinessEnterCooldownSeconds.get() + "s");
        lines.add("  Loneliness NoOtherMaid Delta: " + cfg.heartLonelinessNoOtherMaidDelta.get()
                + " / Cooldown: " + cfg.heartLonelinessNoOtherMaidCooldownSeconds.get() + "s");
        lines.add("  Loneliness NoOtherMaid Range: " + cfg.heartLonelinessNoOtherMaidRange.get());
        lines.add("  Loneliness Exit (Reunion) Delta: " + cfg.heartLonelinessExitDelta.get()
                + " / Cooldown: " + cfg.heartLonelinessExitCooldownSeconds.get() + "s");
        lines.add("  Pet Head Delta: " + cfg.heartPetHeadDelta.get()
                + " / Cooldown: " + cfg.heartPetHeadCooldownSeconds.get() + "s");
        lines.add("  Tail Brush Delta: " + cfg.heartTailBrushDelta.get()
                + " / Cooldown: " + cfg.heartTailBrushCooldownSeconds.get() + "s");
        lines.add("  Hug Delta: " + cfg.heartHugDelta.get()
                + " / Cooldown: " + cfg.heartHugCooldownSeconds.get() + "s");
        lines.add("  Entertainment Block Delta: " + cfg.heartEntertainmentBlockDelta.get()
                + " / Cooldown: " + cfg.heartEntertainmentBlockCooldownSeconds.get() + "s");
        lines.add("  Work Mode Delta: " + cfg.heartWorkModeDelta.get()
                + " / Cooldown: " + cfg.heartWorkModeCooldownSeconds.get() + "s");
        // The attack and food deltas are shown without a cooldown part.
        lines.add("  Player Attack Delta: " + cfg.heartPlayerAttackDelta.get());
        lines.add("  Sleep Low Delta: " + cfg.heartSleepLowDelta.get()
                + " / Cooldown: " + cfg.heartSleepLowCooldownSeconds.get() + "s");
        lines.add("  Debuff Food Delta: " + cfg.heartDebuffFoodDelta.get());
        lines.add("  Temptation Food Delta: " + cfg.heartTemptationFoodDelta.get());
        lines.add("  Normal Food Delta: " + cfg.heartNormalFoodDelta.get());

        // Empty rows are used as section spacers; they take the text colour and still count toward
        // maxScroll.
        lines.add("");
        // Sleep section: the same threshold and delta-with-cooldown layout as the heart rows.
        lines.add("[Sleep Stats]");
        lines.add("  High Threshold: " + cfg.sleepHighThreshold.get());
        lines.add("  Low Threshold: " + cfg.sleepLowThreshold.get());
        lines.add("  Sleeping Delta: " + cfg.sleepSleepingDelta.get()
                + " / Cooldown: " + cfg.sleepSleepingCooldownSeconds.get() + "s");
        lines.add("  Work Mode Delta: " + cfg.sleepWorkModeDelta.get()
                + " / Cooldown: " + cfg.sleepWorkModeCooldownSeconds.get() + "s");

        lines.add("");
        // Food section: the three food deltas are shown alone, and only the decay delta carries a
        // cooldown.
        lines.add("[Food Stats]");
        lines.add("  High Threshold: " + cfg.foodHighThreshold.get());
        lines.add("  Low Threshold: " + cfg.foodLowThreshold.get());
        lines.add("  Temptation Food Delta: " + cfg.foodTemptationFoodDelta.get());
        lines.add("  Normal Food Delta: " + cfg.foodNormalFoodDelta.get());
        lines.add("  Debuff Food Delta: " + cfg.foodDebuffFoodDelta.get());
        lines.add("  Food Decay Delta: " + cfg.foodDecayDelta.get()
                + " / Cooldown: " + cfg.foodDecayCooldownSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Auto-Request Events]");
        // Request rows chain probability, range and cooldown in one line, which can run wider than
        // the 280-pixel panel, since rows are not wrapped.
        lines.add("  Pet Head Request Prob: " + cfg.maidRequestPetHeadProbability.get()
                + " / Range: " + cfg.maidRequestPetHeadRange.get()
                + " / Cooldown: " + cfg.maidRequestPetHeadCooldownSeconds.get() + "s");
        lines.add("  Hug Request Prob: " + cfg.maidRequestHugProbability.get()
                + " / Range: " + cfg.maidRequestHugRange.get()
                + " / Cooldown: " + cfg.maidRequestHugCooldownSeconds.get() + "s");
        lines.add("  Tail Brush Request Prob: " + cfg.maidRequestTailBrushProbability.get()
                + " / Range: " + cfg.maidRequestTailBrushRange.get()
                + " / Cooldown: " + cfg.maidRequestTailBrushCooldownSeconds.get() + "s");
        lines.add("  Show Off Prob: " + cfg.maidShowOffProbability.get()
                + " / Range: " + cfg.maidShowOffRange.get()
                + " / Cooldown: " + cfg.maidShowOffCooldownSeconds.get() + "s"
                + " / Duration: " + cfg.maidShowOffDurationSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Sleep Events]");
        // This flag is printed with its own string form, while later feature flags go through the
        // "ON"/"OFF" conversion.
        lines.add("  Kun (Sleepy) Event Enabled: " + cfg.kunEventEnabled.get());
        lines.add("  Kun Event Threshold: " + cfg.kunEventThreshold.get());
        lines.add("  Kun Event Cooldown: " + cfg.kunEventCooldownSeconds.get() + "s");
        lines.add("  Sleep Request Prob: " + cfg.sleepRequestProbability.get()
                + " / Range: " + cfg.sleepRequestRange.get()
                + " / Cooldown: " + cfg.sleepRequestCooldownSeconds.get() + "s");
        // GameLost durations are printed in seconds on their own rows.
        lines.add("  Sleep Request GameLost Duration: " + cfg.sleepRequestGameLostDurationSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Food Events]");
        // The hunger row uses the same probability, range and cooldown layout as the request rows.
        lines.add("  Hunger Event Prob: " + cfg.hungerEventProbability.get()
                + " / Range: " + cfg.hungerEventRange.get()
                + " / Cooldown: " + cfg.hungerEventCooldownSeconds.get() + "s");
        lines.add("  Hunger Event GameLost Duration: " + cfg.hungerEventGameLostDurationSeconds.get() + "s");
        lines.add("  Tail Bite Event Prob: " + cfg.tailBiteEventProbability.get()
                + " / EatTail Duration: " + cfg.tailBiteEventEatTailDurationSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Stat Talk Events]");
        // Feature flags are turned into "ON" or "OFF" with a ternary on the Boolean from get().
        lines.add("  Sleep Low Talk: " + (cfg.sleepLowTalkEnabled.get() ? "ON" : "OFF")
                + " / Cooldown: " + cfg.sleepLowTalkCooldownSeconds.get() + "s");
        lines.add("  Sleep High Talk: " + (cfg.sleepHighTalkEnabled.get() ? "ON" : "OFF")
                + " / Cooldown: " + cfg.sleepHighTalkCooldownSeconds.get() + "s");
        lines.add("  Food Low Talk: " + (cfg.foodLowTalkEnabled.get() ? "ON" : "OFF")
                + " / Cooldown: " + cfg.foodLowTalkCooldownSeconds.get() + "s");
        lines.add("  Food High Talk: " + (cfg.foodHighTalkEnabled.get() ? "ON" : "OFF")
                + " / Cooldown: " + cfg.foodHighTalkCooldownSeconds.get() + "s");
        lines.add("  Heart Low Talk: " + (cfg.heartLowTalkEnabled.get() ? "ON" : "OFF")
                + " / Cooldown: " + cfg.heartLowTalkCooldownSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Stat Buff Events]");
        lines.add("  Heart High Buff: " + (cfg.heartHighBuffEnabled.get() ? "ON" : "OFF")
                + " / Threshold: " + cfg.heartHighBuffThreshold.get());
        // The effect lists in parentheses are fixed text in this screen and do not come from the
        // config.
        lines.add("    (Regen V, Fire Res., Water Breathing)");
        lines.add("  Heart Low Buff: " + (cfg.heartLowBuffEnabled.get() ? "ON" : "OFF")
                + " / Threshold: " + cfg.heartLowBuffThreshold.get());
        lines.add("    (Weakness IV)");
        lines.add("  Sleep High Buff: " + (cfg.sleepHighBuffEnabled.get() ? "ON" : "OFF")
                + " / Threshold: " + cfg.sleepHighBuffThreshold.get());
        lines.add("    (Absorption IV)");
        lines.add("  Sleep Low Buff: " + (cfg.sleepLowBuffEnabled.get() ? "ON" : "OFF")
                + " / Threshold: " + cfg.sleepLowBuffThreshold.get());
        lines.add("    (Slowness IV, Weakness IV, Mining Fatigue)");
        lines.add("  Food High Buff: " + (cfg.foodHighBuffEnabled.get() ? "ON" : "OFF")
                + " / Threshold: " + cfg.foodHighBuffThreshold.get());
        lines.add("    (Strength IV, Haste II)");
        lines.add("  Food Low Buff: " + (cfg.foodLowBuffEnabled.get() ? "ON" : "OFF")
                + " / Threshold: " + cfg.foodLowBuffThreshold.get());
        lines.add("    (Hunger, Slowness IV, Weakness IV)");
        lines.add("  All-High Super Buff: " + (cfg.allHighBuffEnabled.get() ? "ON" : "OFF")
                + " / Threshold: " + cfg.allHighBuffThreshold.get());
        // The last buff row adds the all-high threshold, again with its fixed effect note below
        // it.
        lines.add("    (Resistance IV + Speech)");

        lines.add("");
        lines.add("[Maid Extreme Events]");
        lines.add("  Starving Event: " + (cfg.starvingEventEnabled.get() ? "ON" : "OFF")
                + " / Damage: " + cfg.starvingDamageAmount.get() + " per " + cfg.starvingDamageIntervalSeconds.get() + "s");
        lines.add("    Speech Cooldown: " + cfg.starvingSpeechCooldownSeconds.get() + "s");
        lines.add("  Sudden Death Event: " + (cfg.suddenDeathEventEnabled.get() ? "ON" : "OFF")
                + " / Damage: " + cfg.suddenDeathDamageAmount.get() + " per " + cfg.suddenDeathDamageIntervalSeconds.get() + "s");
        lines.add("    Speech Cooldown: " + cfg.suddenDeathSpeechCooldownSeconds.get() + "s");
        // Probability, GameLost duration and cooldown for the sad event share one row.
        lines.add("  Sad Event: Prob " + cfg.sadEventProbability.get()
                + " / GameLost Duration: " + cfg.sadEventGameLostDurationSeconds.get() + "s"
                + " / Cooldown: " + cfg.sadEventCooldownSeconds.get() + "s");
        lines.add("  Fear Event: " + (cfg.fearEventEnabled.get() ? "ON" : "OFF")
                + " / Heart Threshold: " + cfg.fearEventHeartThreshold.get());
        lines.add("    Player Range: " + cfg.fearEventPlayerRange.get()
                + " / Baotou Duration: " + cfg.fearEventBaotouDurationSeconds.get() + "s");
        // The percent sign and the bracketed remark are literal text appended after the threshold
        // value.
        lines.add("    Health Threshold: " + cfg.fearEventHealthThreshold.get() + "% (fear suppressed when health <= %%)");

        lines.add("");
        lines.add("[Maid Escape Events]");
        lines.add("  Escape Event: " + (cfg.escapeEventEnabled.get() ? "ON" : "OFF")
                + " / Heart Threshold: " + cfg.escapeEventHeartThreshold.get());
        lines.add("    Player Range: " + cfg.escapeEventPlayerRange.get()
                + " / Flee Distance: " + cfg.escapeEventFleeDistance.get());
        lines.add("    Baotou Duration: " + cfg.escapeEventBaotouDurationSeconds.get() + "s"
                + " / Health Threshold: " + cfg.escapeEventHealthThreshold.get() + "%");

        lines.add("");
        lines.add("[Maid Beg For Mercy]");
        lines.add("  Beg For Mercy: " + (cfg.begForMercyEnabled.get() ? "ON" : "OFF")
                + " / Health Threshold: " + cfg.begForMercyHealthThreshold.get() + "%");
        // The interval is printed in seconds on its own detail row.
        lines.add("    Interval: " + cfg.begForMercyIntervalSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Thunder Comfort Event]");
        lines.add("  Thunder Comfort Probability: " + cfg.thunderComfortProbability.get()
                + " / Heart Threshold: " + cfg.thunderComfortHeartThreshold.get());
        lines.add("    Player Range: " + cfg.thunderComfortPlayerRange.get()
                + " / Cooldown: " + cfg.thunderComfortCooldownTicks.get() + " ticks");

        lines.add("");
        lines.add("[Maid Together Sleep Event]");
        // The together sleep and darkness heart sections each hold one row.
        lines.add("  Together Sleep: " + (cfg.togetherSleepEnabled.get() ? "ON" : "OFF"));

        lines.add("");
        lines.add("[Maid Darkness Heart]");
        lines.add("  Darkness Heart Cooldown: " + cfg.darknessHeartCooldownSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Overeating Death Event]");
        lines.add("  Overeating Death Event: " + (cfg.overeatingDeathEnabled.get() ? "ON" : "OFF"));
        lines.add("  Food Threshold: " + cfg.overeatingDeathFoodThreshold.get());
        // Overeating damage uses the same "amount per interval" form as the starving row.
        lines.add("  Damage: " + cfg.overeatingDeathDamageAmount.get() + " per " + cfg.overeatingDeathDamageIntervalSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Choke Event]");
        lines.add("  Choke Event: " + (cfg.chokeEventEnabled.get() ? "ON" : "OFF"));
        // The key code is printed as the raw stored value, with no key name lookup.
        lines.add("  Key Code: " + cfg.chokeEventKeyCode.get());
        lines.add("  Damage: " + cfg.chokeEventDamageAmount.get() + " per " + cfg.chokeEventDamageIntervalSeconds.get() + "s");
        lines.add("  Speech Cooldown: " + cfg.chokeEventSpeechCooldownSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Death Drops]");
        lines.add("  Death Drops: " + (cfg.maidDeathDropsEnabled.get() ? "ON" : "OFF"));
        // String.join puts the stored item entries on one comma-separated row; an empty list
        // leaves nothing after "Items: ".
        lines.add("  Items: " + String.join(", ", cfg.maidDeathDropsItems.get()));

        lines.add("");
        lines.add("[Maid Clean Tail Event]");
        // The clean tail rows show a probability and a cooldown in seconds.
        lines.add("  Clean Tail Probability: " + cfg.cleanwbProbability.get());
        lines.add("  Clean Tail Cooldown: " + cfg.cleanwbCooldownSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Wild Maid]");
        lines.add("  Fun Wild Maid: " + (cfg.wildMaidFunEnabled.get() ? "ON" : "OFF"));
        lines.add("  Retaliation: " + (cfg.wildMaidRetaliationEnabled.get() ? "ON" : "OFF"));
        lines.add("  Monster Targeting: " + (cfg.wildMaidMonsterTargetingEnabled.get() ? "ON" : "OFF"));
        // The wild maid flags use the ON/OFF form, and the chase range gets a "blocks" suffix.
        lines.add("  Max Chase Range: " + cfg.wildMaidMaxChaseRange.get() + " blocks");

        lines.add("");
        lines.add("[Maid Witness Kill]");
        // The note in parentheses is part of the label text.
        lines.add("  Witness Range: " + cfg.witnessKillRange.get() + " blocks (0 = disabled)");

        lines.add("");
        lines.add("[Maid Fight Command]");
        // The fight command section is one flag row.
        lines.add("  Fight Command: " + (cfg.fightCommandEnabled.get() ? "ON" : "OFF"));

        lines.add("");
        lines.add("[Maid Ask For Food Event]");
        lines.add("  Probability: " + cfg.askFoodProbability.get());
        lines.add("  Range: " + cfg.askFoodRange.get() + " blocks");
        lines.add("  Beg Duration: " + cfg.askFoodBegDurationSeconds.get() + "s");
        lines.add("  Cooldown: " + cfg.askFoodCooldownSeconds.get() + "s");
        // Minimum and maximum food levels are shown as one "min-max" range, for example "6-14".
        lines.add("  Food Level: " + cfg.askFoodMinFoodLevel.get() + "-" + cfg.askFoodMaxFoodLevel.get());

        lines.add("");
        lines.add("[Maid Snack Cabinet Event]");
        lines.add("  Probability: " + cfg.snackCabinetProbability.get());
        lines.add("  Search Range: " + cfg.snackCabinetRange.get() + " blocks");
        lines.add("  Cooldown: " + cfg.snackCabinetCooldownSeconds.get() + "s");
        // The ">" and "<" are literal label text placed before the config values.
        lines.add("  Mood: >" + cfg.snackCabinetMoodMin.get() + " / Food: <" + cfg.snackCabinetFoodMax.get());

        lines.add("");
        lines.add("[Maid Go To Bed Rest Event]");
        lines.add("  Probability: " + cfg.goToBedProbability.get());
        lines.add("  Search Range: " + cfg.goToBedSearchRange.get() + " blocks");
        lines.add("  Cooldown: " + cfg.goToBedCooldownSeconds.get() + "s");
        lines.add("  Search Timeout: " + cfg.goToBedSearchTimeoutSeconds.get() + "s");
        // Mood and a sleep range share one row, using the same literal ">" and "min-max" forms.
        lines.add("  Mood: >" + cfg.goToBedMoodMin.get() + " / Sleep: " + cfg.goToBedSleepMin.get() + "-" + cfg.goToBedSleepMax.get());
        lines.add("  Flee Distance: " + cfg.goToBedFleeDistance.get() + " blocks / Duration: " + cfg.goToBedFleeDurationSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Self Eat Event]");
        lines.add("  Feature: " + (cfg.selfEatEnabled.get() ? "ON" : "OFF"));
        // The "<" before the trigger level is literal label text.
        lines.add("  Trigger Food Level: <" + cfg.selfEatTriggerFoodLevel.get());
        lines.add("  Eat Interval: " + cfg.selfEatIntervalSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Self Reliance Event]");
        lines.add("  Feature: " + (cfg.selfRelianceEnabled.get() ? "ON" : "OFF"));
        lines.add("  Trigger Food Level: <" + cfg.selfRelianceFoodThreshold.get());
        lines.add("  Search Range: " + cfg.selfRelianceSearchRange.get() + " blocks");
        // The speed multiplier is printed as the raw value with no unit.
        lines.add("  Speed Multiplier: " + cfg.selfRelianceSpeedMultiplier.get());
        lines.add("  Cooldown: " + cfg.selfRelianceCooldownSeconds.get() + "s");
        lines.add("  Panic Flee Distance: " + cfg.selfReliancePanicFleeDistance.get() + " blocks");
        lines.add("  Panic Duration: " + cfg.selfReliancePanicDurationSeconds.get() + "s");
        lines.add("  Panic Anim Duration: " + cfg.selfReliancePanicAnimDurationSeconds.get() + "s");

        lines.add("");
        lines.add("[Maid Scare Event]");
        lines.add("  Feature: " + (cfg.scareEnabled.get() ? "ON" : "OFF"));
        lines.add("  Animation Duration: " + cfg.scareDurationSeconds.get() + "s");
        // The min health value gets a "%" suffix.
        lines.add("  Min Health %: " + cfg.scareMinHealthPercent.get() + "%");

        lines.add("");
        lines.add("[Maid More Dance Event]");
        lines.add("  Feature: " + (cfg.moreDanceEnabled.get() ? "ON" : "OFF"));
        // The trigger item is printed as whatever string form get() returns.
        lines.add("  Trigger Item: " + cfg.moreDanceItem.get());

        lines.add("");
        lines.add("[Maid Pull Tail Event]");
        lines.add("  Feature: " + (cfg.pullwbEnabled.get() ? "ON" : "OFF"));
        // The one-second cooldown is a literal in this text, not a config value.
        lines.add("  Cooldown: 1s (fixed)");

        lines.add("");
        lines.add("[Maid Tail Pull Interaction Event]");
        lines.add("  Feature: " + (cfg.tailPullInteractionEnabled.get() ? "ON" : "OFF"));
        lines.add("  Heart Threshold: " + cfg.tailPullInteractionHeartThreshold.get());
        lines.add("  Health Threshold: " + cfg.tailPullInteractionHealthThreshold.get() + "%");
        // The pull count and delay in this row are fixed text, not read from the config.
        lines.add("  Triggers after: 3 pulls (0.5s delay)");

        lines.add("");
        lines.add("[Maid Pull Ear Event]");
        lines.add("  Feature: " + (cfg.pullearEnabled.get() ? "ON" : "OFF"));
        lines.add("  Sound Interval: " + cfg.pullearSoundIntervalSeconds.get() + "s");
        // The note in parentheses after the index is literal text.
        lines.add("  Sound Index: " + cfg.pullearSoundIndex.get() + " (0=random hurt1~7, 1..7=fixed)");

        lines.add("");
        lines.add("[Maid Tail Circle Event]");
        lines.add("  Feature: " + (cfg.tailCircleEnabled.get() ? "ON" : "OFF"));
        // Only the cake block comes from the config; the 2-block range is fixed text.
        lines.add("  Cake Block: " + cfg.tailCircleCakeBlock.get() + " / Range: 2 blocks");
        // This row shows the shared heart low threshold, not a value specific to this event; the
        // 15-second interrupt note is fixed text.
        lines.add("  Heart: >" + cfg.heartLowThreshold.get() + " (tamed) / Interrupt: 15s on damage");

        lines.add("");
        lines.add("[Maid Love Cake Event]");
        lines.add("  Feature: " + (cfg.loveCakeEnabled.get() ? "ON" : "OFF"));
        lines.add("  Cake Block: " + cfg.loveCakeCakeBlock.get() + " / Range: 2 blocks");
        lines.add("  Sound Interval: " + cfg.loveCakeSoundIntervalSeconds.get() + "s");
        // Shows the same heart low threshold value as the tail circle section above.
        lines.add("  Heart: >" + cfg.heartLowThreshold.get() + " (tamed) / Interrupt: 15s on damage");

        lines.add("");
        // The closing hint is a translation key turned into a plain string in the current language
        // each time the list is built.
        lines.add(Component.translatable("gui.maid_cute_activity.config_hint").getString());

        return lines;
    }

    @Override
    public void onClose() {
        // Closing with Escape returns to the parent screen, the same as the back button.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means opening this viewer does not pause a single-player game.
        return false;
    }
}
