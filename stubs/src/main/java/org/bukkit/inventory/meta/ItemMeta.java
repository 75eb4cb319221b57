// Stand-in for the Paper server API (not served by any registry): only what the plugin calls. See README.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    void displayName(Component displayName);

    void lore(List<? extends Component> lore);

    PersistentDataContainer getPersistentDataContainer();
}
