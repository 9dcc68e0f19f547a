// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (the real loader is not served here).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
