// Stand-in for Fabric Loader's ModContainer: a mod and the root it was found under on the class path.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public interface ModContainer {
    String getId();

    List<Path> getRootPaths();

    /** The first root path that contains the file. */
    default Optional<Path> findPath(String file) {
        for (Path root : getRootPaths()) {
            Path candidate = root.resolve(file);
            if (Files.exists(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
