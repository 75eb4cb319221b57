/*
 * Keeps two policy maps, banned and flagged, each from mod ID to reason. They are loaded from YAML
 * files in the plugin data folder and used to rate the mod IDs a client reports. Every ID is
 * trimmed and lowercased before lookup or storage, so matching ignores case and surrounding
 * spaces. The maps are immutable and replaced whole through volatile fields, so readers take no
 * lock, while the synchronized toggles copy, edit, save, then publish. Until load runs, both maps
 * are empty and every mod rates SUSPICIOUS or SAFE.
 */
package com.drataro.mod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads and applies mod policy data from data folder YAML files.
 */
public final class ModPolicyManager {
    /**
     * Matched as substrings of the normalized ID, so "betterxray" counts as suspicious.
     */
    private static final Set<String> SUSPICIOUS_KEYWORDS = Set.of(
            "xray",
            "autototem",
            "killaura",
            "triggerbot",
            "freecam",
            "esp",
            "reach"
    );

    private final Plugin plugin;
    private final File dataFolder;

    /**
     * Volatile so a map published by a toggle on one thread is seen by readers on others.
     */
    private volatile Map<String, String> bannedMods;
    private volatile Map<String, String> flaggedMods;

    public ModPolicyManager(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.dataFolder = plugin.getDataFolder();
        this.bannedMods = Map.of();
        this.flaggedMods = Map.of();
    }

    /**
     * Missing files are first copied from the bundled defaults; both files keep their entries
     * under the "mods" section.
     */
    public void load() {
        ensureFileExists("banned-mods.yml");
        ensureFileExists("flagged-mods.yml");

        bannedMods = loadModReasonMap(new File(dataFolder, "banned-mods.yml"), "mods");
        flaggedMods = loadModReasonMap(new File(dataFolder, "flagged-mods.yml"), "mods");

        plugin.getLogger().info("Loaded mod policy. banned=" + bannedMods.size() + ", flagged=" + flaggedMods.size());
    }

    /**
     * Precedence runs banned, then flagged, then suspicious keyword, then safe. Null or blank IDs
     * are skipped and duplicates are kept, so [" XRay-Plus ", null] yields one entry for
     * "xray-plus", SUSPICIOUS unless it is listed in a policy.
     */
    public List<ModRiskAssessment> assessMods(List<String> modIds) {
        Objects.requireNonNull(modIds, "modIds");
        List<ModRiskAssessment> assessments = new ArrayList<>();
        // One read of each policy, which a toggle from the admin panel may replace meanwhile.
        Map<String, String> banned = bannedMods;
        Map<String, String> flagged = flaggedMods;

        for (String rawModId : modIds) {
            String modId = normalize(rawModId);
            if (modId.isBlank()) {
                continue;
            }

            if (banned.containsKey(modId)) {
                assessments.add(new ModRiskAssessment(modId, RiskCategory.BANNED, banned.get(modId)));
                continue;
            }

            if (flagged.containsKey(modId)) {
                assessments.add(new ModRiskAssessment(modId, RiskCategory.FLAGGED, flagged.get(modId)));
                continue;
            }

            if (isSuspicious(modId)) {
                assessments.add(new ModRiskAssessment(modId, RiskCategory.SUSPICIOUS, "Matched suspicious keyword"));
                continue;
            }

            assessments.add(new ModRiskAssessment(modId, RiskCategory.SAFE, "No policy match"));
        }

        return assessments;
    }

    /**
     * Returns the normalized form of the first banned ID in list order, or null if none is banned.
     * It reads the field on each lookup, so a concurrent toggle can take effect partway through
     * the loop.
     */
    public String findFirstBannedMod(List<String> modIds) {
        for (String modId : modIds) {
            String normalized = normalize(modId);
            if (bannedMods.containsKey(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    public boolean isBanned(String modId) {
        return bannedMods.containsKey(normalize(modId));
    }

    public boolean isFlagged(String modId) {
        return flaggedMods.containsKey(normalize(modId));
    }

    /**
     * Synchronized so two toggles cannot each copy the old map and lose the other's change. The
     * file is written before the field is published, so if saveMap throws, the in-memory policy
     * stays as it was. A newly banned mod always gets the reason "Added from admin panel".
     */
    public synchronized boolean toggleBanned(String modId) {
        String normalized = normalize(modId);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("modId cannot be blank");
        }

        Map<String, String> mutable = new HashMap<>(bannedMods);
        boolean nowBanned;
        if (mutable.containsKey(normalized)) {
            mutable.remove(normalized);
            nowBanned = false;
        } else {
            mutable.put(normalized, "Added from admin panel");
            nowBanned = true;
        }

        saveMap(new File(dataFolder, "banned-mods.yml"), mutable);
        bannedMods = Map.copyOf(mutable);
        return nowBanned;
    }

    /**
     * Works the same way as toggleBanned, but on the flagged map and its file.
     */
    public synchronized boolean toggleFlagged(String modId) {
        String normalized = normalize(modId);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("modId cannot be blank");
        }

        Map<String, String> mutable = new HashMap<>(flaggedMods);
        boolean nowFlagged;
        if (mutable.containsKey(normalized)) {
            mutable.remove(normalized);
            nowFlagged = false;
        } else {
            mutable.put(normalized, "Added from admin panel");
            nowFlagged = true;
        }

        saveMap(new File(dataFolder, "flagged-mods.yml"), mutable);
        flaggedMods = Map.copyOf(mutable);
        return nowFlagged;
    }

    /**
     * Returns the current immutable map itself; later toggles replace the field and do not change
     * a map already returned.
     */
    public Map<String, String> getBannedModsSnapshot() {
        return bannedMods;
    }

    public Map<String, String> getFlaggedModsSnapshot() {
        return flaggedMods;
    }

    /**
     * Union of both key sets, each ID once, in natural string order; a mod that is both banned and
     * flagged appears a single time.
     */
    public List<String> getKnownModsSorted() {
        List<String> all = new ArrayList<>();
        all.addAll(bannedMods.keySet());
        all.addAll(flaggedMods.keySet());
        return all.stream().distinct().sorted(Comparator.naturalOrder()).collect(Collectors.toList());
    }

    private boolean isSuspicious(String modId) {
        for (String keyword : SUSPICIOUS_KEYWORDS) {
            if (modId.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing file or missing section gives an empty map. Keys that differ only in case or
     * spaces collapse into one entry. "Policy entry" is the fallback reason when no string is
     * found for a key.
     */
    private Map<String, String> loadModReasonMap(File file, String key) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection(key);
        if (section == null) {
            return Map.of();
        }

        Map<String, String> out = new HashMap<>();
        for (String modId : section.getKeys(false)) {
            out.put(normalize(modId), section.getString(modId, "Policy entry"));
        }

        return Map.copyOf(out);
    }

    private void saveMap(File file, Map<String, String> entries) {
        YamlConfiguration config = new YamlConfiguration();
        // Copied into a LinkedHashMap in key order so the saved file lists mods alphabetically.
        Map<String, String> sorted = entries.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (a, b) -> a,
                        LinkedHashMap::new
                ));

        config.createSection("mods", sorted);
        try {
            config.save(file);
        } catch (IOException ex) {
            // The IO failure is rethrown unchecked and reaches the toggle's caller.
            throw new IllegalStateException("Failed to save mod policy file: " + file.getName(), ex);
        }
    }

    private void ensureFileExists(String name) {
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder");
        }

        File file = new File(dataFolder, name);
        if (!file.exists()) {
            // false keeps the copy from overwriting; it only runs when the file is absent anyway.
            plugin.saveResource(name, false);
        }
    }

    private String normalize(String value) {
        // Null maps to an empty string, which callers treat as blank.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
