// Stand-in for FML (not served here): the loaded mods, read from each META-INF/neoforge.mods.toml on the class path.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {

    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static ModList instance;

    /**
     * Fixed entries for minecraft and neoforge with set versions; FML takes these from the running
     * game.
     */
    private final List<IModInfo> mods = new ArrayList<>(List.of(new Info("minecraft", "26.1"), new Info("neoforge", "26.1.0")));
    private final List<String> mixinConfigs = new ArrayList<>();

    private ModList() {
        try {
            for (URL url : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    String toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher id = MOD_ID.matcher(toml);
                    Matcher version = VERSION.matcher(toml);
                    while (id.find()) {
                        // Versions are kept as written, so a placeholder such as
                        // ${file.jarVersion} is not replaced as FML replaces it.
                        mods.add(new Info(id.group(1), version.find() ? version.group(1) : "0"));
                    }
                    MIXIN_CONFIG.matcher(toml).results().forEach(config -> mixinConfigs.add(config.group(1)));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    public List<String> getMixinConfigs() {
        return mixinConfigs;
    }

    private record Info(String getModId, String getVersion) implements IModInfo {}
}
