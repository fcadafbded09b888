package net.neoforged.fml;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for NeoForge's ModList: which mods are loaded. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in only: the stand-in server marks the mods it loads. */
    public void markLoaded(String... modIds) {
        loaded.addAll(Arrays.asList(modIds));
    }
}
