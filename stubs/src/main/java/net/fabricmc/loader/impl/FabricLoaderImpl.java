// Stand-in for Fabric Loader's loading: reads every fabric.mod.json on the class path, then creates
// each "main" entrypoint and each "client" entrypoint and calls it, as the real loader does on a client.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();

    private FabricLoaderImpl() {
    }

    /** A mod as declared by its fabric.mod.json. */
    public record Mod(String getId, List<Path> getRootPaths, JsonObject metadata) implements ModContainer {
        List<String> strings(String key) {
            List<String> out = new ArrayList<>();
            JsonElement element = metadata.get(key);
            if (element instanceof JsonArray array) {
                // The environment of a mixins entry is ignored, so client and server configs alike
                // are added, unlike Fabric Loader, which picks them by side.
                array.forEach(e -> out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString()));
            }
            return out;
        }

        List<String> entrypoints(String kind) {
            JsonObject entrypoints = metadata.getAsJsonObject("entrypoints");
            List<String> out = new ArrayList<>();
            if (entrypoints != null && entrypoints.get(kind) instanceof JsonArray array) {
                // Only each entry's value is read, later built through its no-arg constructor, so
                // an adapter is ignored and a Class::member value fails; Fabric Loader supports
                // both.
                array.forEach(e -> out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString()));
            }
            return out;
        }
    }

    /** Finds the mods on the class path (idempotent). */
    public synchronized List<Mod> discoverMods() {
        if (mods.isEmpty()) {
            try {
                Enumeration<URL> found = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
                for (URL url : Collections.list(found)) {
                    JsonObject metadata;
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        metadata = JsonParser.parseReader(reader).getAsJsonObject();
                    }
                    Mod mod = new Mod(metadata.get("id").getAsString(), List.of(rootOf(url)), metadata);
                    mods.putIfAbsent(mod.getId(), mod);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read fabric.mod.json", e);
            }
        }
        return List.copyOf(mods.values());
    }

    /** Mixin configurations that the mods declare, for the Mixin agent. */
    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        discoverMods().forEach(mod -> configs.addAll(mod.strings("mixins")));
        return configs;
    }

    /** Runs every "main" entrypoint, then every "client" entrypoint. */
    public void loadMods() {
        List<Mod> all = discoverMods();
        for (Mod mod : all) {
            for (String className : mod.entrypoints("main")) {
                ((ModInitializer) instantiate(className)).onInitialize();
            }
        }
        for (Mod mod : all) {
            for (String className : mod.entrypoints("client")) {
                ((ClientModInitializer) instantiate(className)).onInitializeClient();
            }
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        discoverMods();
        // Only mods with their own fabric.mod.json are found, so built-in ids such as minecraft or
        // java give empty here, unlike Fabric Loader.
        return Optional.ofNullable(mods.get(id));
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.getPath("/");
            }
            return Path.of(uri).getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
