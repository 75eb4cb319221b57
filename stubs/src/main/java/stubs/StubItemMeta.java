// Stand-in for item meta on a Paper server, the host program; not served by any registry. See README.
package stubs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Display name, lore and persistent data of an item; a player head's meta also has its owner. */
public class StubItemMeta implements ItemMeta, PersistentDataContainer {
    private final Map<NamespacedKey, Object> data = new HashMap<>();
    private Component displayName;
    private List<Component> lore = List.of();

    public static StubItemMeta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StubItemMeta();
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        // A null list throws here because List.copyOf rejects null, whereas Paper's lore(null)
        // removes the lore.
        this.lore = List.copyOf(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type argument is ignored here, so the value is stored as given and get casts
        // whatever was stored, unlike Bukkit, which converts the value through the type and
        // rejects reading it back as a type of another kind.
        data.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return (C) data.get(key);
    }

    public Component displayName() {
        return displayName;
    }

    public List<Component> lore() {
        return lore;
    }

    public StubItemMeta copy() {
        return copyInto(new StubItemMeta());
    }

    final StubItemMeta copyInto(StubItemMeta copy) {
        copy.displayName = displayName;
        copy.lore = lore;
        copy.data.putAll(data);
        return copy;
    }

    public static final class Skull extends StubItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        public OfflinePlayer owningPlayer() {
            return owner;
        }

        @Override
        public StubItemMeta copy() {
            Skull copy = (Skull) copyInto(new Skull());
            copy.owner = owner;
            return copy;
        }
    }
}
