// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** The host subclasses it to see whether a listener cancelled the drag. */
public class InventoryDragEvent {
    private final InventoryView view;

    public InventoryDragEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    /**
     * Empty here, unlike Bukkit, which stores the flag.
     */
    public void setCancelled(boolean cancel) {
    }
}
