// Stand-in for the loader's mixin start (NeoForge's FML): boots the real Mixin library and transforms each class as it loads.
package standin.mixin;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Java agent: adds the mixins configs named in mods.toml (as the loader reads them) and applies them as classes load. */
public final class MixinAgent implements ClassFileTransformer {
    /** "Mixin -> target" for every mixin applied so far; null when the agent is not running. */
    public static List<String> applied;
    /** Mixin failures (a class that loaded without its mixins). */
    public static final List<Throwable> failures = new CopyOnWriteArrayList<>();

    private static final List<Config> CONFIGS = new ArrayList<>();
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private static final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Mixin's own switch for the host service (its service list also names LaunchWrapper's, absent here).
        System.setProperty("mixin.service", StandinMixinService.class.getName());
        MixinBootstrap.init();
        // One JVM plays both sides: the client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : configs()) Mixins.addConfiguration(config);
        CONFIGS.addAll(Mixins.getConfigs());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        StandinMixinService service = (StandinMixinService) MixinService.getService();
        applied = new CopyOnWriteArrayList<>();
        inst.addTransformer(new MixinAgent(service.transformerFactory().createTransformer()));
    }

    /** The [[mixins]] configs of META-INF/neoforge.mods.toml. */
    static List<String> configs() throws IOException {
        try (InputStream in = MixinAgent.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            List<String> configs = new ArrayList<>();
            if (in == null) return configs;
            Matcher m = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) configs.add(m.group(1));
            return configs;
        }
    }

    /** Every target class named by the added configs. */
    public static List<String> targets() {
        List<String> targets = new ArrayList<>();
        CONFIGS.forEach(c -> targets.addAll(c.getConfig().getTargets()));
        return targets;
    }

    /** Mixin marks every member it merges into a target with @MixinMerged(mixin = ...): those are the mixins applied. */
    private static void noteApplied(String target, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        Set<String> mixins = new TreeSet<>();
        List<List<AnnotationNode>> annotations = new ArrayList<>();
        node.methods.forEach(m -> annotations.add(m.visibleAnnotations));
        node.fields.forEach(f -> annotations.add(f.visibleAnnotations));
        for (List<AnnotationNode> list : annotations) {
            if (list == null) continue;
            for (AnnotationNode a : list) {
                if (a.desc.equals(MERGED)) mixins.add(String.valueOf(a.values.get(a.values.indexOf("mixin") + 1)));
            }
        }
        for (String mixin : mixins) applied.add(mixin.substring(mixin.lastIndexOf('.') + 1) + " -> " + target);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || busy.get() || className.startsWith("java/") || className.startsWith("jdk/")
                || className.startsWith("sun/") || className.startsWith("org/spongepowered/") || className.startsWith("org/objectweb/")) {
            return null;
        }
        busy.set(true);
        try {
            String name = className.replace('/', '.');
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            if (out != bytes) noteApplied(name, out);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            failures.add(t);
            System.err.println("mixin failed on " + className + ": " + t);
            t.printStackTrace();
            return null;
        } finally {
            busy.set(false);
        }
    }
}
