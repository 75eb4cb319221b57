// Stand-in for an inventory on a Paper server, the host program; not served by any registry. See README.
package stubs;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public StubInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        // useSnapshot is ignored; on Paper it chooses whether a block holder is given as a
        // snapshot.
        return holder;
    }

    /** The item in a slot, or null for an empty slot or one outside this inventory. */
    public ItemStack getItem(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }

    public int size() {
        return items.length;
    }

    public Component title() {
        return title;
    }
}
