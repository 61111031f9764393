// Stand-in for FML's mixin loading (not served here): the mixins that the loaded mods' configs list are applied as
// subclasses of their targets, and a target's stand-in runs their @Inject(at = @At("HEAD")) handlers first.
package net.neoforged.fml.loading;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinApplier {

    private static final Map<Class<?>, List<Method>> HANDLERS = new ConcurrentHashMap<>();

    private MixinApplier() {}

    /** A new instance of the target, with the mixins of the server side that aim at it. */
    public static <T> T create(Class<T> target) {
        // Only objects made here carry the mixins, as subclasses of the target; Mixin rewrites the
        // target class itself, so every instance has them however it is made.
        try {
            Class<?> type = target;
            for (String config : ModList.get().getMixinConfigs()) {
                JsonObject json = JsonParser.parseString(new String(bytes(config), StandardCharsets.UTF_8)).getAsJsonObject();
                // Only the mixins and server lists are read; config keys that Mixin honours, such
                // as priority or refmap, are ignored.
                for (String side : List.of("mixins", "server")) {
                    for (JsonElement name : json.has(side) ? json.getAsJsonArray(side) : new JsonArray()) {
                        type = apply(type, target, json.get("package").getAsString() + "." + name.getAsString());
                    }
                }
            }
            return target.cast(type.getConstructor().newInstance());
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Mixins of " + target.getName() + " not applied", exception);
        }
    }

    /** Runs the HEAD handlers that the mixins of this object's class hold for that method. */
    public static void injectHead(Object target, String method, CallbackInfo callback) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method handler : HANDLERS.getOrDefault(type, List.of())) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only @At("HEAD") of @Inject runs here; Mixin also injects at other points such
                // as RETURN or INVOKE.
                if (Arrays.asList(inject.method()).contains(method)
                        && Arrays.stream(inject.at()).anyMatch(at -> at.value().equals("HEAD"))) {
                    try {
                        // The handler gets only the callback; Mixin passes the target method's
                        // arguments before it, so a handler that declares them fails here.
                        handler.invoke(target, callback);
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception);
                    }
                }
            }
        }
    }

    /** The mixin's bytes with the base as superclass, defined when the mixin aims at the target. */
    private static Class<?> apply(Class<?> base, Class<?> target, String mixin) throws IOException {
        String superName = Type.getInternalName(base);
        String[] aimed = new String[1];
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes(mixin.replace('.', '/') + ".class")).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superclass, String[] interfaces) {
                super.visit(version, access & ~Opcodes.ACC_ABSTRACT, name, signature, superName, interfaces);
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                AnnotationVisitor visitor = super.visitAnnotation(descriptor, visible);
                return !descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? visitor : new AnnotationVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9, super.visitArray(name)) {
                            @Override
                            public void visit(String key, Object value) {
                                // Only class literals in @Mixin count, and the last one wins;
                                // Mixin also takes several targets and the string form.
                                if (value instanceof Type type) {
                                    aimed[0] = type.getClassName();
                                }
                                super.visit(key, value);
                            }
                        };
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                return !name.equals("<init>") ? visitor : new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
                        super.visitMethodInsn(opcode, owner.equals("java/lang/Object") ? superName : owner, method, desc, isInterface);
                    }
                };
            }
        }, 0);
        if (!target.getName().equals(aimed[0])) {
            return base;
        }
        byte[] applied = writer.toByteArray();
        Class<?> type = new ClassLoader(base.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, applied, 0, applied.length);
            }
        }.define();
        List<Method> handlers = Arrays.stream(type.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(Inject.class)).toList();
        handlers.forEach(handler -> handler.setAccessible(true));
        HANDLERS.put(type, handlers);
        return type;
    }

    private static byte[] bytes(String resource) throws IOException {
        try (InputStream in = MixinApplier.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException(resource + " not found");
            }
            return in.readAllBytes();
        }
    }
}
