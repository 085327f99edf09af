// Stand-in for the mod loader (NeoForge's FML) and TLM's extension loader: starts the mod the way they do, and no more.
package standin;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.KeyMapping;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import standin.mixin.MixinAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Does the loader's part: builds the mod bus (the game bus is NeoForge.EVENT_BUS), registers every
 * {@code @EventBusSubscriber} class on the bus it names, constructs the {@code @Mod} class, fires the
 * registry, config, payload, client setup, key mapping, renderer and command events, and calls each
 * {@code @LittleMaidExtension}. Booted once per JVM.
 */
public final class Launcher {
    private static Launcher instance;

    public final String modId;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = NeoForge.EVENT_BUS;
    public final ModContainer container;
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public final BaubleManager baubles = new BaubleManager();
    public EntityRenderersEvent.RegisterRenderers renderers;

    static {
        // log4j-api alone has no logging provider: its simple logger prints the mod's log lines.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private Launcher() throws Exception {
        modId = readModId();
        container = new ModContainer(modId);
        ModList.get().add(container);
        Class<?> modClass = null;
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId)) {
                modClass = c;
            }
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(c);
                subscribers.add(c);
            }
        }
        if (modClass == null) throw new IllegalStateException("no @Mod class for " + modId);
        modClass.getConstructor(ModContainer.class, IEventBus.class).newInstance(container, modBus);
        modBus.post(new RegisterEvent());
        for (ModConfig config : container.getConfigs()) modBus.post(new ModConfigEvent.Loading(config));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLClientSetupEvent());
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        keyMappings.addAll(keys.getKeyMappings());
        renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        gameBus.post(new RegisterCommandsEvent(commands));
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(LittleMaidExtension.class)) {
                ((ILittleMaid) c.getConstructor().newInstance()).bindMaidBauble(baubles);
            }
        }
        // The mixins' targets are loaded now (not initialised), so the agent applies every mixin at boot.
        if (MixinAgent.applied != null) {
            for (String target : MixinAgent.targets()) Class.forName(target.replace('/', '.'), false, Launcher.class.getClassLoader());
        }
    }

    /** "Mixin -> target" for each mixin applied (empty when the JVM runs without the mixin agent). */
    public static List<String> appliedMixins() {
        return MixinAgent.applied == null ? List.of() : List.copyOf(MixinAgent.applied);
    }

    /** Boots the mod once in this JVM and returns the loaded state. */
    public static synchronized Launcher boot() {
        if (instance == null) {
            try {
                instance = new Launcher();
            } catch (Exception e) {
                throw new IllegalStateException("boot failed", e);
            }
        }
        return instance;
    }

    /** The mod id from META-INF/neoforge.mods.toml, as the loader reads it. */
    static String readModId() throws IOException {
        try (InputStream in = Launcher.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml");
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("no modId in mods.toml");
            return m.group(1);
        }
    }

    /** Every class of the mod's own package (nested ones too), not initialised; mixin classes are the mixin loader's. */
    private static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        Path root = Path.of(Launcher.class.getResource("/META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        Path pkg = root.resolve("cn/lanvovik/maid_cute_activity");
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(pkg)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (name.contains(".mixin.")) continue;
                classes.add(Class.forName(name, false, Launcher.class.getClassLoader()));
            }
        }
        return classes;
    }

    public static void main(String[] args) {
        Launcher l = boot();
        System.out.println("mod: " + l.modId);
        System.out.println("items: " + BuiltInRegistries.ITEM.keySet().stream().filter(k -> k.getNamespace().equals(l.modId)).count());
        System.out.println("sounds: " + BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(k -> k.getNamespace().equals(l.modId)).count());
        System.out.println("payloads: " + PayloadRegistrar.registrations().size());
        System.out.println("subscribers: " + l.subscribers.size());
        System.out.println("commands: " + l.commands.getRoot().getChildren().stream().map(n -> n.getName()).toList());
        System.out.println("key mappings: " + l.keyMappings.stream().map(KeyMapping::getName).toList());
        System.out.println("baubles: " + l.baubles.size());
        System.out.println("mixins applied: " + appliedMixins());
    }
}
