// Stand-in for a player on a Paper server, the host program; not served by any registry. See README.
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/** A joined player: what the server sends it is kept here for its client to read. */
public final class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID id;
    private final String clientBrand;
    private final Set<String> listeningChannels;
    private final Set<String> permissions;
    private final List<Component> messages = new ArrayList<>();
    private final List<Map.Entry<String, byte[]>> pluginMessages = new ArrayList<>();
    private InventoryView openView;
    private Component kickMessage;

    StubPlayer(StubServer server, String name, UUID id, String clientBrand, Set<String> listeningChannels, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.clientBrand = clientBrand;
        this.listeningChannels = Set.copyOf(listeningChannels);
        this.permissions = Set.copyOf(permissions);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.isOnline(id);
    }

    @Override
    public void kick(Component message) {
        if (isOnline()) {
            kickMessage = message;
            server.kick(this);
        }
    }

    @Override
    public String getClientBrandName() {
        return clientBrand;
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return listeningChannels;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoing(channel)) {
            throw new IllegalArgumentException("Plugin has not registered to send on channel " + channel);
        }
        // The message is kept even if the client does not listen on the channel, unlike
        // CraftBukkit's player, which drops a message on a channel its client has not registered.
        pluginMessages.add(Map.entry(channel, message.clone()));
    }

    @Override
    public void sendMessage(String message) {
        messages.add(Component.text(message));
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the given set is checked, unlike a Bukkit player, for whom operator status and the
        // permission's declared default also grant it.
        return permissions.contains(permission);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = () -> inventory;
        return openView;
    }

    @Override
    public void closeInventory() {
        openView = null;
    }

    /** The player's client sends a plugin message to the server. */
    public void sendToServer(String channel, byte[] message) {
        server.receivePluginMessage(this, channel, message);
    }

    /** The last plugin message the server sent this player on a channel, or null. */
    public byte[] lastPluginMessage(String channel) {
        byte[] last = null;
        for (Map.Entry<String, byte[]> message : pluginMessages) {
            if (message.getKey().equals(channel)) {
                last = message.getValue();
            }
        }
        return last;
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }

    public Component kickMessage() {
        return kickMessage;
    }

    /** The menu the player has open, or null. */
    public InventoryView openView() {
        return openView;
    }
}
