// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.inventory;

public interface Inventory {
    void setItem(int index, ItemStack item);

    InventoryHolder getHolder(boolean useSnapshot);
}
