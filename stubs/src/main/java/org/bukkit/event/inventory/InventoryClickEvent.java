// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The host subclasses it to see whether a listener cancelled the click. */
public class InventoryClickEvent {
    private final HumanEntity whoClicked;
    private final InventoryView view;
    private final int rawSlot;
    private final ItemStack currentItem;
    private final ClickType click;

    public InventoryClickEvent(HumanEntity whoClicked, InventoryView view, int rawSlot, ItemStack currentItem, ClickType click) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public InventoryView getView() {
        return view;
    }

    /**
     * Stores nothing here, unlike Bukkit; only an overriding subclass sees the call.
     */
    public void setCancelled(boolean cancel) {
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public ClickType getClick() {
        return click;
    }
}
