// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (the real loader is not served here).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
