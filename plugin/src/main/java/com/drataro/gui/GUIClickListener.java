package com.drataro.gui;

import com.drataro.mod.ModPolicyManager;

import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles clicks in One For All admin menus.
 *
 * <p>Routing is based on top-inventory holder types so navigation and
 * actions stay consistent across dashboard, inspector, control, and logs.</p>
 */
public final class GUIClickListener implements Listener {

    private final AdminGUI adminGUI;
    private final ModPolicyManager modPolicyManager;

    /**
     * Creates a click listener for the admin dashboard.
     *
     * @param adminGUI dashboard renderer and opener
     * @param modPolicyManager mod policy service
     */
    public GUIClickListener(AdminGUI adminGUI, ModPolicyManager modPolicyManager) {
        this.adminGUI = Objects.requireNonNull(adminGUI, "adminGUI");
        this.modPolicyManager = Objects.requireNonNull(modPolicyManager, "modPolicyManager");
    }

    /**
     * Routes click events to the correct per-screen handler.
     *
     * <p>All One For All-owned top inventories are cancelled to prevent item movement.</p>
     *
     * @param event bukkit click event
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player admin)) {
            return;
        }

        // Passing false makes Paper skip the block-state snapshot. The holders here are plain
        // objects, so only the type check matters.
        Object holder = event.getView().getTopInventory().getHolder(false);
        if (!(holder instanceof AdminGUI.DashboardHolder)
                && !(holder instanceof AdminGUI.PlayerInspectorHolder)
                && !(holder instanceof AdminGUI.PlayerModsHolder)
                && !(holder instanceof AdminGUI.ModControlHolder)
                && !(holder instanceof AdminGUI.LogHolder)) {
            return;
        }

        // Every click is cancelled while one of these menus is on top, including clicks in the
        // admin's own inventory. This stops shift-clicks from moving items into or out of the
        // menu.
        event.setCancelled(true);

        if (holder instanceof AdminGUI.DashboardHolder) {
            handleDashboardClick(event, admin);
            return;
        }

        if (holder instanceof AdminGUI.PlayerInspectorHolder inspectorHolder) {
            handlePlayerInspectorClick(event, admin, inspectorHolder);
            return;
        }

        if (holder instanceof AdminGUI.PlayerModsHolder playerModsHolder) {
            handlePlayerModsClick(event, admin, playerModsHolder);
            return;
        }

        if (holder instanceof AdminGUI.ModControlHolder modControlHolder) {
            handleModControlClick(event, admin, modControlHolder);
            return;
        }

        // Only LogHolder remains after the filter above, so this cast cannot fail.
        handleLogClick(event, admin, (AdminGUI.LogHolder) holder);
    }

    /**
     * Blocks drag interactions in all One For All-owned menus.
     *
     * @param event bukkit drag event
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags can span several slots and arrive as their own event, so they are cancelled
        // separately from clicks. This handler does not check who is dragging.
        Object holder = event.getView().getTopInventory().getHolder(false);
        if (holder instanceof AdminGUI.DashboardHolder
                || holder instanceof AdminGUI.PlayerInspectorHolder
                || holder instanceof AdminGUI.PlayerModsHolder
                || holder instanceof AdminGUI.ModControlHolder
                || holder instanceof AdminGUI.LogHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Handles main dashboard navigation tiles.
     *
     * @param event click event
     * @param admin viewing admin
     */
    private void handleDashboardClick(InventoryClickEvent event, Player admin) {
        // The dashboard does not use the shared paging handler, so slot 45 and the page-button
        // slots do nothing here.
        int slot = event.getRawSlot();
        if (slot == AdminGUI.SLOT_CLOSE) {
            admin.closeInventory();
            return;
        }

        if (slot == 10) {
            adminGUI.openPlayerInspector(admin, 0);
            return;
        }

        if (slot == 12) {
            adminGUI.openModControl(admin, 0);
            return;
        }

        if (slot == 14) {
            adminGUI.openLiveMonitoring(admin, 0);
            return;
        }

        if (slot == 16) {
            adminGUI.openAlerts(admin, 0);
        }
    }

    /**
     * Handles player-inspector interactions (selection + paging).
     *
     * @param event click event
     * @param admin viewing admin
     * @param holder inspector holder metadata
     */
    private void handlePlayerInspectorClick(InventoryClickEvent event, Player admin, AdminGUI.PlayerInspectorHolder holder) {
        int slot = event.getRawSlot();
        if (handlePagedNavigation(admin, slot, holder.page(), holder.totalPages(),
            () -> adminGUI.openDashboard(admin),
            () -> adminGUI.openPlayerInspector(admin, holder.page() - 1),
            () -> adminGUI.openPlayerInspector(admin, holder.page()),
            () -> adminGUI.openPlayerInspector(admin, holder.page() + 1))) {
            return;
        }

        // Raw slots 0-53 are the menu, bottom-inventory slots start at 54, and clicks outside the
        // window give a negative slot. Only 0-44 can hold a player head.
        if (slot < 0 || slot >= AdminGUI.PAGE_SIZE) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) {
            return;
        }

        ItemMeta itemMeta = clicked.getItemMeta();
        if (!(itemMeta instanceof SkullMeta skullMeta)) {
            return;
        }

        String rawUuid = skullMeta.getPersistentDataContainer()
                .get(adminGUI.getTargetPlayerUuidKey(), PersistentDataType.STRING);
        if (rawUuid == null || rawUuid.isBlank()) {
            return;
        }

        try {
            UUID targetId = UUID.fromString(rawUuid);
            // The target may have left since the page was drawn. The mods screen works from the
            // UUID alone.
            adminGUI.openPlayerMods(admin, targetId, 0);
        } catch (IllegalArgumentException ex) {
            admin.sendMessage(Component.text("Failed to parse selected player UUID.", NamedTextColor.RED));
        }
    }

    /**
     * Handles per-player mod list interactions.
     *
     * @param event click event
     * @param admin viewing admin
     * @param holder per-player holder metadata
     */
    private void handlePlayerModsClick(InventoryClickEvent event, Player admin, AdminGUI.PlayerModsHolder holder) {
        int slot = event.getRawSlot();
        if (handlePagedNavigation(admin, slot, holder.page(), holder.totalPages(),
            () -> adminGUI.openPlayerInspector(admin, 0),
            () -> adminGUI.openPlayerMods(admin, holder.targetPlayerId(), holder.page() - 1),
            () -> adminGUI.openPlayerMods(admin, holder.targetPlayerId(), holder.page()),
            () -> adminGUI.openPlayerMods(admin, holder.targetPlayerId(), holder.page() + 1))) {
            return;
        }

        if (slot >= 0 && slot < AdminGUI.PAGE_SIZE) {
            toggleModPolicyFromItem(event, admin, () -> adminGUI.openPlayerMods(admin, holder.targetPlayerId(), holder.page()));
        }
    }

    /**
     * Handles global mod-control interactions.
     *
     * @param event click event
     * @param admin viewing admin
     * @param holder mod-control holder metadata
     */
    private void handleModControlClick(InventoryClickEvent event, Player admin, AdminGUI.ModControlHolder holder) {
        int slot = event.getRawSlot();
        if (handlePagedNavigation(admin, slot, holder.page(), holder.totalPages(),
            () -> adminGUI.openDashboard(admin),
            () -> adminGUI.openModControl(admin, holder.page() - 1),
            () -> adminGUI.openModControl(admin, holder.page()),
            () -> adminGUI.openModControl(admin, holder.page() + 1))) {
            return;
        }

        if (slot >= 0 && slot < AdminGUI.PAGE_SIZE) {
            toggleModPolicyFromItem(event, admin, () -> adminGUI.openModControl(admin, holder.page()));
        }
    }

    /**
     * Handles monitoring/alerts screen navigation.
     *
     * @param event click event
     * @param admin viewing admin
     * @param holder log-screen holder metadata
     */
    private void handleLogClick(InventoryClickEvent event, Player admin, AdminGUI.LogHolder holder) {
        int slot = event.getRawSlot();
        // The screen is chosen from the holder title: any title containing "Alerts" reopens the
        // alerts panel, and everything else reopens live monitoring. Renaming the alerts title
        // changes this routing.
        Runnable refreshAction = holder.title().contains("Alerts")
            ? () -> adminGUI.openAlerts(admin, holder.page())
            : () -> adminGUI.openLiveMonitoring(admin, holder.page());

        handlePagedNavigation(admin, slot, holder.page(), holder.totalPages(),
            () -> adminGUI.openDashboard(admin),
            () -> {
                if (holder.title().contains("Alerts")) {
                    adminGUI.openAlerts(admin, holder.page() - 1);
                } else {
                    adminGUI.openLiveMonitoring(admin, holder.page() - 1);
                }
            },
            refreshAction,
            () -> {
                if (holder.title().contains("Alerts")) {
                    adminGUI.openAlerts(admin, holder.page() + 1);
                } else {
                    adminGUI.openLiveMonitoring(admin, holder.page() + 1);
                }
            });
    }

    /**
     * Toggles banned/flagged policy for the clicked mod item.
     *
     * @param event click event carrying cached mod metadata in PDC
     * @param admin viewing admin
     * @param refreshAction callback that reopens the current policy screen
     */
    private void toggleModPolicyFromItem(InventoryClickEvent event, Player admin, Runnable refreshAction) {
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null) {
            return;
        }

        ItemMeta itemMeta = clicked.getItemMeta();
        if (itemMeta == null) {
            return;
        }

        String modId = itemMeta.getPersistentDataContainer().get(adminGUI.getTargetModIdKey(), PersistentDataType.STRING);
        if (modId == null || modId.isBlank()) {
            return;
        }

        try {
            // Only a plain right click toggles flagged. Left, shift, middle and every other click
            // type toggles banned.
            if (event.getClick() == ClickType.RIGHT) {
                boolean nowFlagged = modPolicyManager.toggleFlagged(modId);
                admin.sendMessage(Component.text(nowFlagged ? "Flagged mod: " + modId : "Unflagged mod: " + modId,
                        nowFlagged ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
            } else {
                boolean nowBanned = modPolicyManager.toggleBanned(modId);
                admin.sendMessage(Component.text(nowBanned ? "Banned mod: " + modId : "Unbanned mod: " + modId,
                        nowBanned ? NamedTextColor.RED : NamedTextColor.GREEN));
            }
        } catch (RuntimeException ex) {
            // On failure the screen is not reopened, so it keeps showing the previous state.
            admin.sendMessage(Component.text("Failed updating mod policy for " + modId, NamedTextColor.RED));
            return;
        }

        // Reopening the screen redraws each dye colour from the updated policy.
        refreshAction.run();
    }

    /**
     * Applies the same back/refresh/prev/next/close slot behavior in every paged screen.
     *
     * @param admin viewing admin
     * @param slot clicked slot
     * @param page current page
     * @param totalPages total pages
     * @param onBack action for "back"
     * @param onPrevious action for "previous page"
     * @param onRefresh action for "refresh"
     * @param onNext action for "next page"
     * @return true when a navigation slot handled the click
     */
    private boolean handlePagedNavigation(
            Player admin,
            int slot,
            int page,
            int totalPages,
            Runnable onBack,
            Runnable onPrevious,
            Runnable onRefresh,
            Runnable onNext) {
        if (slot == AdminGUI.SLOT_BACK) {
            onBack.run();
            return true;
        }

        // Previous and Next act only when that page exists, matching what AdminGUI draws.
        // Otherwise the click falls through and is ignored, since these slots lie outside the
        // content range.
        if (slot == AdminGUI.SLOT_PREVIOUS && page > 0) {
            onPrevious.run();
            return true;
        }

        if (slot == AdminGUI.SLOT_REFRESH) {
            onRefresh.run();
            return true;
        }

        if (slot == AdminGUI.SLOT_NEXT && page + 1 < totalPages) {
            onNext.run();
            return true;
        }

        if (slot == AdminGUI.SLOT_CLOSE) {
            admin.closeInventory();
            return true;
        }

        return false;
    }
}
