// Stand-in for Fabric Loader's Knot launcher, as a Java agent: starts the real Mixin library with the
// stand-in service, adds the mixin configurations the mods declare in fabric.mod.json (client side), and
// weaves them into classes as they load. A class that cannot be woven fails to load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : FabricLoaderImpl.INSTANCE.mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new Weaver());
    }

    private static final class Weaver implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            // Only these two packages are woven, unlike Knot, which passes the classes it loads
            // through Mixin.
            if (className == null || !(className.startsWith("net/minecraft/") || className.startsWith("ru/mitanex/minehelper/mixin/"))) {
                return null;
            }
            try {
                String name = className.replace('/', '.');
                return StandInMixinService.transformer().transformClassBytes(name, name, bytes);
            } catch (Throwable t) {
                // The JVM ignores what a transformer throws; an empty class file makes the load fail instead.
                System.err.println("Mixin could not transform " + className);
                t.printStackTrace();
                return new byte[0];
            }
        }
    }
}
