/*
 * Declares the mod's sound events in a single DeferredRegister bound to the maid_cute_activity
 * namespace and exposes each one as a DeferredHolder that other code can play. Every holder field
 * is created through the private register(String), which only records a supplier. The SoundEvent
 * itself is built when the register is processed, after register(IEventBus) has attached it to the
 * mod event bus. That hookup has to happen during mod construction, before the registry event
 * fires; otherwise no sound here exists and calling get() on a holder fails.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    /**
     * This must stay above every holder field. Static fields initialise in source order, so moving
     * it below them would leave it null when the first register(name) call runs.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
        DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "maid_cute_activity");

    /**
     * Thirteen numbered hurt variants. Each string is both the registry path and the event id, so
     * maid_hurt1 becomes maid_cute_activity:maid_hurt1, which the sound system looks up in the
     * namespace's sounds.json.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT1 = register("maid_hurt1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT2 = register("maid_hurt2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT3 = register("maid_hurt3");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT4 = register("maid_hurt4");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT5 = register("maid_hurt5");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT6 = register("maid_hurt6");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT7 = register("maid_hurt7");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT8 = register("maid_hurt8");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT9 = register("maid_hurt9");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT10 = register("maid_hurt10");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT11 = register("maid_hurt11");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT12 = register("maid_hurt12");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HURT13 = register("maid_hurt13");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HAIQI = register("maid_haiqi");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_HIT = register("maid_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_CAKE1 = register("maid_cake1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_CAKE2 = register("maid_cake2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_CAKE3 = register("maid_cake3");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_CAKE4 = register("maid_cake4");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_CAKE5 = register("maid_cake5");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_CAKE6 = register("maid_cake6");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_CAKE7 = register("maid_cake7");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_BELL = register("maid_bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLAP = register("slap");
    public static final DeferredHolder<SoundEvent, SoundEvent> MEAL_BELL = register("meal_bell");

    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT1 = register("maid_wait1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT2 = register("maid_wait2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT3 = register("maid_wait3");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT4 = register("maid_wait4");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT5 = register("maid_wait5");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT6 = register("maid_wait6");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT7 = register("maid_wait7");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT8 = register("maid_wait8");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT9 = register("maid_wait9");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_WAIT10 = register("maid_wait10");

    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_FULL1 = register("maid_full1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_FULL2 = register("maid_full2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_FULL3 = register("maid_full3");

    /**
     * Numbering in this group starts at 0, unlike the other groups, which start at 1.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_LOADING_MIDDLE0 = register("maid_loading_middle0");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_LOADING_MIDDLE1 = register("maid_loading_middle1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_LOADING_MIDDLE2 = register("maid_loading_middle2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_LOADING_MIDDLE3 = register("maid_loading_middle3");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_LOADING_MIDDLE4 = register("maid_loading_middle4");

    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_BRUSH1 = register("maid_brush1");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_BRUSH2 = register("maid_brush2");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAID_BRUSH3 = register("maid_brush3");

    private ModSounds() {
    }

    /**
     * Adds a lazily built entry to SOUND_EVENTS. createVariableRangeEvent gives a sound whose
     * hearing distance follows the volume it is played at, instead of a fixed range.
     * DeferredRegister rejects a name already used in this register, so each field needs its own
     * string.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", name)));
    }

    /**
     * Overload of the name-based register that takes the mod bus; call it once from mod setup.
     * Entries cannot be added after the registry event has fired, so new sounds must be static
     * fields here rather than registered later.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
