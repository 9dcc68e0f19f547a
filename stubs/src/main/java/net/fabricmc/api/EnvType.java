// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (the real loader is not served here).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
