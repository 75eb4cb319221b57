/*
 * Builds the paged chest menus of an admin panel on a Bukkit/Paper server. The command opens a
 * dashboard, and the public open methods render 54-slot inventories listing online players, one
 * player's verified mods, the known policy mods, and join or alert log lines. Each menu gets its
 * own InventoryHolder type that records the clamped page, the page count and any target, so the
 * open inventory can be traced back to the screen that made it. Player and mod items carry a
 * string under plugin-namespaced persistent-data keys, which the two getters expose. Every list
 * screen clamps the page, fills slots 0–44, then draws the control row in slots 45–53.
 */
package com.drataro.gui;

import com.drataro.mod.ModPolicyManager;
import com.drataro.monitor.LiveMonitorService;
import com.drataro.state.PlayerState;
import com.drataro.state.StateManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class AdminGUI implements CommandExecutor {
    public static final String COMMAND_NAME = "ofa";
    private static final Component DASHBOARD_TITLE = Component.text("One For All Sheriff", NamedTextColor.DARK_AQUA);

    /**
     * Control slots sit in the bottom row of the 54-slot chest (45–53): Back at the left corner,
     * Close at the right corner, and Previous, Refresh and Next in the middle three.
     */
    static final int SLOT_BACK = 45;
    static final int SLOT_PREVIOUS = 48;
    static final int SLOT_REFRESH = 49;
    static final int SLOT_NEXT = 50;
    static final int SLOT_CLOSE = 53;

    /**
     * Content fills the top five rows, slots 0–44, so page items can never overwrite a control
     * slot.
     */
    static final int PAGE_SIZE = 45;

    private final StateManager stateManager;
    private final ModPolicyManager modPolicyManager;
    private final LiveMonitorService liveMonitorService;

    /**
     * Keys are namespaced by the plugin, so these tags cannot collide with data other plugins
     * store on the same items.
     */
    private final NamespacedKey targetPlayerUuidKey;
    private final NamespacedKey targetModIdKey;

    public AdminGUI(
            Plugin plugin,
            StateManager stateManager,
            ModPolicyManager modPolicyManager,
            LiveMonitorService liveMonitorService
    ) {
        // The plugin is only null-checked and used to namespace the two keys; it is not kept as a
        // field.
        Objects.requireNonNull(plugin, "plugin");
        this.stateManager = Objects.requireNonNull(stateManager, "stateManager");
        this.modPolicyManager = Objects.requireNonNull(modPolicyManager, "modPolicyManager");
        this.liveMonitorService = Objects.requireNonNull(liveMonitorService, "liveMonitorService");
        this.targetPlayerUuidKey = new NamespacedKey(plugin, "target-player-uuid");
        this.targetModIdKey = new NamespacedKey(plugin, "target-mod-id");
    }

    /**
     * Returns true on every path, so Bukkit never prints the command's usage text. Non-player
     * senders such as the console get a plain-text refusal, because they cannot open an inventory.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player admin)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        if (!admin.hasPermission("drataro.admin")) {
            admin.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        openDashboard(admin);
        return true;
    }

    /**
     * Holder and inventory refer to each other: createInventory needs the holder first, so the
     * inventory is attached afterwards. The four feature tiles sit in slots 10–16 of the second
     * row, and this screen draws only Close, not the paging row.
     */
    public void openDashboard(Player admin) {
        DashboardHolder holder = new DashboardHolder();
        Inventory inventory = Bukkit.createInventory(holder, 54, DASHBOARD_TITLE);
        holder.setInventory(inventory);

        inventory.setItem(10, buildInfoItem(Material.PLAYER_HEAD, "Player Inspector", NamedTextColor.AQUA, List.of(
                "Inspect client type, trust, and mods"
        )));
        inventory.setItem(12, buildInfoItem(Material.BOOK, "Mod Control Panel", NamedTextColor.GREEN, List.of(
                "Toggle banned/flagged policy entries"
        )));
        inventory.setItem(14, buildInfoItem(Material.COMPASS, "Live Monitoring", NamedTextColor.YELLOW, List.of(
                "Recent joins and classification events"
        )));
        inventory.setItem(16, buildInfoItem(Material.BELL, "Alerts Panel", NamedTextColor.RED, List.of(
                "Recent enforcement and risk alerts"
        )));
        inventory.setItem(SLOT_CLOSE, buildInfoItem(Material.BARRIER, "Close", NamedTextColor.RED, List.of()));

        admin.openInventory(inventory);
    }

    /**
     * Sorting a copy of the online players case-insensitively keeps page contents stable across
     * reopens. Ceiling division gives the page count: 46 players -> (46+44)/45 = 2 pages, while 0
     * players -> 0, raised to 1 so an empty screen still renders. Requests are clamped: page 5 of
     * 2 becomes 1, and -3 becomes 0. On page 1, start is 45 and end is min(90, 46) = 46, so one
     * head lands in slot 0.
     */
    public void openPlayerInspector(HumanEntity admin, int requestedPage) {
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        onlinePlayers.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        int totalPages = Math.max(1, (onlinePlayers.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        PlayerInspectorHolder holder = new PlayerInspectorHolder(page, totalPages);
        Inventory inventory = Bukkit.createInventory(holder, 54, Component.text(
                "Inspector (" + (page + 1) + "/" + totalPages + ")",
                NamedTextColor.DARK_AQUA
        ));
        holder.setInventory(inventory);

        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, onlinePlayers.size());
        for (int i = startIndex; i < endIndex; i++) {
            inventory.setItem(i - startIndex, buildPlayerHead(onlinePlayers.get(i)));
        }

        applyPagingControls(inventory, page, totalPages, true);
        admin.openInventory(inventory);
    }

    /**
     * Slots are counted from 0 independently of the list index, so every page starts at the
     * top-left. The title uses resolvePlayerName, so a target who has gone offline still gets a
     * readable name.
     */
    public void openPlayerMods(HumanEntity admin, UUID targetPlayerId, int requestedPage) {
        List<String> modIds = stateManager.getVerifiedMods(targetPlayerId);
        int totalPages = Math.max(1, (modIds.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        PlayerModsHolder holder = new PlayerModsHolder(targetPlayerId, page, totalPages);
        Inventory inventory = Bukkit.createInventory(holder, 54, Component.text(
                "Mods " + resolvePlayerName(targetPlayerId) + " (" + (page + 1) + "/" + totalPages + ")",
                NamedTextColor.DARK_AQUA
        ));
        holder.setInventory(inventory);

        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, modIds.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(slot++, buildModItem(modIds.get(i)));
        }

        // Slot 22 is the centre of the five content rows. It holds a placeholder so an empty list
        // does not look like a broken screen.
        if (modIds.isEmpty()) {
            inventory.setItem(22, buildInfoItem(Material.PAPER, "No verified mods", NamedTextColor.GRAY, List.of(
                    "This player has not completed verification yet."
            )));
        }

        applyPagingControls(inventory, page, totalPages, true);
        admin.openInventory(inventory);
    }

    /**
     * Works the same way as the player mod list but reads every mod the policy manager knows, in
     * the order getKnownModsSorted returns them. It uses ModControlHolder, so the screen is told
     * apart from a single player's mod list.
     */
    public void openModControl(HumanEntity admin, int requestedPage) {
        List<String> modIds = modPolicyManager.getKnownModsSorted();
        int totalPages = Math.max(1, (modIds.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        ModControlHolder holder = new ModControlHolder(page, totalPages);
        Inventory inventory = Bukkit.createInventory(holder, 54, Component.text(
                "Mod Control (" + (page + 1) + "/" + totalPages + ")",
                NamedTextColor.DARK_AQUA
        ));
        holder.setInventory(inventory);

        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, modIds.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(slot++, buildModItem(modIds.get(i)));
        }

        if (modIds.isEmpty()) {
            inventory.setItem(22, buildInfoItem(Material.PAPER, "No policy entries", NamedTextColor.GRAY, List.of(
                    "Add or flag mods from player inspector first."
            )));
        }

        applyPagingControls(inventory, page, totalPages, true);
        admin.openInventory(inventory);
    }

    /**
     * Both log screens share openLogList and the LogHolder type. They differ only in the snapshot
     * they read and the title stored on the holder.
     */
    public void openLiveMonitoring(HumanEntity admin, int requestedPage) {
        openLogList(admin, requestedPage, liveMonitorService.getJoinEventsSnapshot(), "Live Monitoring");
    }

    public void openAlerts(HumanEntity admin, int requestedPage) {
        openLogList(admin, requestedPage, liveMonitorService.getAlertsSnapshot(), "Alerts Panel");
    }

    public NamespacedKey getTargetPlayerUuidKey() {
        return targetPlayerUuidKey;
    }

    public NamespacedKey getTargetModIdKey() {
        return targetModIdKey;
    }

    /**
     * Each log line becomes one paper item named "Entry" with the full line as its only lore line.
     * The paging math is the same as on the other list screens.
     */
    private void openLogList(HumanEntity admin, int requestedPage, List<String> entries, String title) {
        int totalPages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));

        LogHolder holder = new LogHolder(page, totalPages, title);
        Inventory inventory = Bukkit.createInventory(holder, 54, Component.text(
                title + " (" + (page + 1) + "/" + totalPages + ")",
                NamedTextColor.DARK_AQUA
        ));
        holder.setInventory(inventory);

        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, entries.size());
        int slot = 0;
        for (int i = start; i < end; i++) {
            inventory.setItem(slot++, buildInfoItem(Material.PAPER, "Entry", NamedTextColor.WHITE, List.of(entries.get(i))));
        }

        if (entries.isEmpty()) {
            inventory.setItem(22, buildInfoItem(Material.PAPER, "No entries", NamedTextColor.GRAY, List.of()));
        }

        applyPagingControls(inventory, page, totalPages, true);
        admin.openInventory(inventory);
    }

    /**
     * If the item meta is not a SkullMeta, the bare head is returned with no lore and no UUID tag.
     * A click on it then finds no target.
     */
    private ItemStack buildPlayerHead(Player target) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta itemMeta = head.getItemMeta();
        if (!(itemMeta instanceof SkullMeta skullMeta)) {
            return head;
        }

        UUID targetId = target.getUniqueId();
        // State, mod list and trust score are read again for each head, so the lore reflects the
        // stored values at the moment the page is opened.
        PlayerState state = stateManager.getStateOrUnverified(targetId);
        List<String> mods = stateManager.getVerifiedMods(targetId);
        int trustScore = stateManager.getTrustScore(targetId);

        // Setting the owning player makes the head show that player's skin.
        skullMeta.setOwningPlayer(target);
        skullMeta.displayName(Component.text(target.getName(), NamedTextColor.AQUA));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Client Type: " + state.name(), colorForState(state)));
        // A score of 70 or more is green; 69 and below is yellow.
        lore.add(Component.text("Trust Score: " + trustScore, trustScore >= 70 ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        lore.add(Component.text("Mods: " + (mods.isEmpty() ? "Not reported" : mods.size() + " detected"), NamedTextColor.GRAY));
        lore.add(Component.text("Click to inspect mod policy", NamedTextColor.DARK_GRAY));
        skullMeta.lore(lore);
        // The UUID is stored as its string form, so a reader must parse it back with
        // UUID.fromString.
        skullMeta.getPersistentDataContainer().set(targetPlayerUuidKey, PersistentDataType.STRING, targetId.toString());
        head.setItemMeta(skullMeta);
        return head;
    }

    /**
     * Banned takes precedence over flagged: a mod that is both shows red dye, and only unbanned
     * flagged mods show yellow. Anything else shows lime.
     */
    private ItemStack buildModItem(String modId) {
        boolean banned = modPolicyManager.isBanned(modId);
        boolean flagged = modPolicyManager.isFlagged(modId);

        Material material = banned ? Material.RED_DYE : flagged ? Material.YELLOW_DYE : Material.LIME_DYE;
        NamedTextColor color = banned ? NamedTextColor.RED : flagged ? NamedTextColor.YELLOW : NamedTextColor.GREEN;

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.displayName(Component.text(modId, color));
        meta.lore(List.of(
                Component.text("Left click: toggle banned", NamedTextColor.GRAY),
                Component.text("Right click: toggle flagged", NamedTextColor.GRAY)
        ));
        // The raw mod id is stored so the item can be mapped back to its policy entry without
        // parsing the coloured display name.
        meta.getPersistentDataContainer().set(targetModIdKey, PersistentDataType.STRING, modId);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Previous is drawn only when page > 0, and Next only when page + 1 < totalPages. For example,
     * page 0 of 1 gets neither, and those slots stay empty. Refresh and Close are always drawn.
     */
    private void applyPagingControls(Inventory inventory, int page, int totalPages, boolean includeBack) {
        if (includeBack) {
            inventory.setItem(SLOT_BACK, buildInfoItem(Material.ARROW, "Back", NamedTextColor.YELLOW, List.of()));
        }
        inventory.setItem(SLOT_REFRESH, buildInfoItem(Material.SPYGLASS, "Refresh", NamedTextColor.AQUA, List.of()));
        inventory.setItem(SLOT_CLOSE, buildInfoItem(Material.BARRIER, "Close", NamedTextColor.RED, List.of()));

        if (page > 0) {
            inventory.setItem(SLOT_PREVIOUS, buildInfoItem(Material.PAPER, "Previous Page", NamedTextColor.WHITE, List.of()));
        }
        if (page + 1 < totalPages) {
            inventory.setItem(SLOT_NEXT, buildInfoItem(Material.PAPER, "Next Page", NamedTextColor.WHITE, List.of()));
        }
    }

    /**
     * All lore lines are gray whatever colour the title uses. An empty list leaves the lore unset,
     * so no blank lore is added.
     */
    private ItemStack buildInfoItem(Material material, String text, NamedTextColor color, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.displayName(Component.text(text, color));
        if (!loreLines.isEmpty()) {
            List<Component> lore = new ArrayList<>(loreLines.size());
            for (String line : loreLines) {
                lore.add(Component.text(line, NamedTextColor.GRAY));
            }
            meta.lore(lore);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * A switch expression over an enum must cover every constant. Adding a PlayerState value will
     * fail to compile here until it is given a colour.
     */
    private NamedTextColor colorForState(PlayerState state) {
        return switch (state) {
            case FABRIC_VERIFIED -> NamedTextColor.GREEN;
            case FORGE, CUSTOM_UNKNOWN, FABRIC_UNVERIFIED, UNVERIFIED, QUARANTINED, RESTRICTED -> NamedTextColor.YELLOW;
            case HACKED, BANNED -> NamedTextColor.RED;
            case VANILLA -> NamedTextColor.GRAY;
            case FLOODGATE -> NamedTextColor.AQUA;
        };
    }

    /**
     * Prefers the live name of an online player, then the server's cached offline name. It falls
     * back to the UUID string when the server has no name on record.
     */
    private String resolvePlayerName(UUID playerId) {
        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            return online.getName();
        }
        String offlineName = Bukkit.getOfflinePlayer(playerId).getName();
        return offlineName == null ? playerId.toString() : offlineName;
    }

    /**
     * Carries no state; its type alone identifies the dashboard. getInventory returns null until
     * setInventory has been called.
     */
    public static final class DashboardHolder implements InventoryHolder {
        private Inventory inventory;

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Stores the clamped page and page count that were actually rendered. Next and Previous can
     * then step from them without counting players again.
     */
    public static final class PlayerInspectorHolder implements InventoryHolder {
        private final int page;
        private final int totalPages;
        private Inventory inventory;

        public PlayerInspectorHolder(int page, int totalPages) {
            this.page = page;
            this.totalPages = totalPages;
        }

        public int page() {
            return page;
        }

        public int totalPages() {
            return totalPages;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Keeps the target player's UUID alongside the page, so paging or refreshing reopens the same
     * player's mod list. A null target is rejected.
     */
    public static final class PlayerModsHolder implements InventoryHolder {
        private final UUID targetPlayerId;
        private final int page;
        private final int totalPages;
        private Inventory inventory;

        public PlayerModsHolder(UUID targetPlayerId, int page, int totalPages) {
            this.targetPlayerId = Objects.requireNonNull(targetPlayerId, "targetPlayerId");
            this.page = page;
            this.totalPages = totalPages;
        }

        public UUID targetPlayerId() {
            return targetPlayerId;
        }

        public int page() {
            return page;
        }

        public int totalPages() {
            return totalPages;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * The holder type separates the policy-wide mod list from a single player's list. Both screens
     * build identical mod items.
     */
    public static final class ModControlHolder implements InventoryHolder {
        private final int page;
        private final int totalPages;
        private Inventory inventory;

        public ModControlHolder(int page, int totalPages) {
            this.page = page;
            this.totalPages = totalPages;
        }

        public int page() {
            return page;
        }

        public int totalPages() {
            return totalPages;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * The title is stored without the page suffix because both log screens share this holder type.
     * It is the only field that tells Live Monitoring and Alerts apart. A null title is rejected.
     */
    public static final class LogHolder implements InventoryHolder {
        private final int page;
        private final int totalPages;
        private final String title;
        private Inventory inventory;

        public LogHolder(int page, int totalPages, String title) {
            this.page = page;
            this.totalPages = totalPages;
            this.title = Objects.requireNonNull(title, "title");
        }

        public int page() {
            return page;
        }

        public int totalPages() {
            return totalPages;
        }

        public String title() {
            return title;
        }

        public void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
