// Stand-in for the ZombieBuddy mod loader: loads one Java mod folder the way it does for the game.
// The weaving is ByteBuddy's inlined Advice; Patch's annotations are mapped onto Advice's.
package me.zed_0xff.zombie_buddy;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;

import java.io.FileReader;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.method.ParameterDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.jar.asm.Type;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.pool.TypePool;

public final class ZombieBuddy {
    private static final String PATCH = "me/zed_0xff/zombie_buddy/Patch$";
    private static final Map<String, String> ADVICE = Map.of(
            "OnEnter", "OnMethodEnter", "OnExit", "OnMethodExit",
            "This", "This", "Return", "Return", "Argument", "Argument");

    private ZombieBuddy() {}

    /**
     * Reads the folder's mod.info, puts its javaJarFile on the class path, applies every @Patch
     * class of javaPkgName, then calls its Main.main. A patch that cannot apply throws.
     */
    public static void load(Path mod) throws Exception {
        Properties info = new Properties();
        try (FileReader reader = new FileReader(mod.resolve("mod.info").toFile())) {
            info.load(reader);
        }
        String pkg = info.getProperty("javaPkgName"), folder = pkg.replace('.', '/') + "/";
        Instrumentation instrumentation = ByteBuddyAgent.install();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        Map<Class<?>, DynamicType.Builder<?>> woven = new LinkedHashMap<>();
        try (JarFile jar = new JarFile(mod.resolve(info.getProperty("javaJarFile")).toFile())) {
            instrumentation.appendToSystemClassLoaderSearch(jar);
            ClassFileLocator locator = ClassFileLocator.ForClassLoader.of(loader);
            TypePool pool = TypePool.Default.of(locator);
            for (var entry : jar.stream().toList()) {
                String name = entry.getName();
                if (!name.startsWith(folder) || !name.endsWith(".class")) continue;
                TypeDescription advice = pool.describe(name.replace('/', '.')
                        .substring(0, name.length() - 6)).resolve();
                var annotation = advice.getDeclaredAnnotations().ofType(Patch.class);
                if (annotation == null) continue;
                Patch patch = annotation.load();
                Class<?> target = Class.forName(patch.className(), false, loader);
                ElementMatcher.Junction<MethodDescription> method = named(patch.methodName());
                if (patch.strictMatch()) {
                    for (var adviceMethod : advice.getDeclaredMethods()) {
                        for (ParameterDescription parameter : adviceMethod.getParameters()) {
                            var argument = parameter.getDeclaredAnnotations().ofType(Patch.Argument.class);
                            if (argument != null) method = method.and(takesArgument(
                                    argument.load().value(), parameter.getType().asErasure()));
                        }
                    }
                }
                if (TypeDescription.ForLoadedType.of(target).getDeclaredMethods().filter(method).isEmpty())
                    throw new IllegalStateException("Patch " + advice.getName() + " cannot apply: no "
                            + patch.className() + "." + patch.methodName() + " matches");
                byte[] bytes = asAdvice(locator.locate(advice.getName()).resolve());
                ClassFileLocator mapped = new ClassFileLocator.Compound(
                        ClassFileLocator.Simple.of(advice.getName(), bytes), locator);
                // Patches of one class go into one redefinition, so none undoes another.
                woven.put(target, woven.getOrDefault(target, new ByteBuddy().redefine(target))
                        .visit(Advice.to(TypePool.Default.of(mapped).describe(advice.getName())
                                .resolve(), mapped).on(method)));
                System.out.println("[ZombieBuddy] patch " + advice.getSimpleName() + " -> "
                        + patch.className() + "." + patch.methodName());
            }
        }
        for (var entry : woven.entrySet()) {
            entry.getValue().make().load(entry.getKey().getClassLoader(),
                    ClassReloadingStrategy.of(instrumentation));
        }
        Class.forName(pkg + ".Main", true, loader).getMethod("main", String[].class)
                .invoke(null, (Object) new String[0]);
    }

    /** Rewrites Patch's annotations in a patch class file to Advice's. */
    private static byte[] asAdvice(byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9,
                        super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return new AnnotationVisitor(Opcodes.ASM9,
                                super.visitAnnotation(map(descriptor), visible)) {
                            @Override
                            public void visit(String name, Object value) {
                                // skipOn = true skips on a true (non-default) return value.
                                if (name.equals("skipOn") && value instanceof Boolean skip) {
                                    if (skip) super.visit(name, Type.getType(Advice.OnNonDefaultValue.class));
                                } else {
                                    super.visit(name, value);
                                }
                            }
                        };
                    }

                    @Override
                    public AnnotationVisitor visitParameterAnnotation(int parameter,
                            String descriptor, boolean visible) {
                        return super.visitParameterAnnotation(parameter, map(descriptor), visible);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    private static String map(String descriptor) {
        String name = descriptor.startsWith("L" + PATCH)
                ? ADVICE.get(descriptor.substring(PATCH.length() + 1, descriptor.length() - 1)) : null;
        return name == null ? descriptor : "Lnet/bytebuddy/asm/Advice$" + name + ";";
    }
}
