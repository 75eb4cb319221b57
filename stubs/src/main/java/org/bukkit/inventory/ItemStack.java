// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import stubs.StubItemMeta;

public class ItemStack {
    private final Material type;
    private StubItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = StubItemMeta.forType(type);
    }

    public Material getType() {
        return type;
    }

    /** A copy, as on Paper: changes show on the item only after setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always true, unlike Paper, which rejects mismatched meta.
        this.meta = ((StubItemMeta) itemMeta).copy();
        return true;
    }
}
