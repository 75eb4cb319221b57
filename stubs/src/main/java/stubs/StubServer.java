// Stand-in for a Paper server, the host program that loads the plugin; not served by any registry. See README.
package stubs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plugins from their plugin.yml, delivers events, plugin messages and commands, runs scheduled
 * tasks as ticks are advanced (20 a second), and lets players join, quit, get kicked and click in menus.
 */
public final class StubServer implements Server, PluginManager, Messenger, BukkitScheduler {
    private static StubServer current;

    private final File root;
    private final Set<String> enabledPlugins = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, PluginMessageListener> incomingChannels = new HashMap<>();
    private final Set<String> outgoingChannels = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<PluginCommand, CommandExecutor> executors = new HashMap<>();
    private final Map<UUID, StubPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private final Console console = new Console();
    private File loadingDataFolder;
    private long tick;
    private long taskSequence;

    public StubServer(File root) {
        this.root = root;
        current = this;
    }

    public static StubServer get() {
        if (current == null) {
            throw new IllegalStateException("No server is running");
        }
        return current;
    }

    /** Marks another plugin, such as "floodgate", as enabled; load it before the plugins that soft-depend on it. */
    public void enablePlugin(String name) {
        enabledPlugins.add(name);
    }

    /** Loads a plugin jar (or class folder) as Paper does: plugin.yml names its main class, which is then enabled. */
    @SuppressWarnings("resource")
    public JavaPlugin loadPlugin(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, StubServer.class.getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException(jarOrFolder + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            // Only the command names from plugin.yml are registered in this stub, and their
            // aliases, permission and usage are dropped, whereas Paper also maps each alias to the
            // command.
            declared.keySet().forEach(command -> commands.put(String.valueOf(command), new PluginCommand()));
        }
        loadingDataFolder = new File(root, "plugins/" + name);
        JavaPlugin plugin;
        try {
            plugin = Class.forName((String) description.get("main"), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            loadingDataFolder = null;
        }
        plugins.add(plugin);
        // onLoad is never called in this stub, whereas Paper calls it on each plugin before
        // enabling it with onEnable.
        plugin.onEnable();
        enabledPlugins.add(name);
        return plugin;
    }

    public File dataFolderOfLoadingPlugin() {
        if (loadingDataFolder == null) {
            throw new IllegalStateException("Plugins are created by the server's plugin loader");
        }
        return loadingDataFolder;
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        tasks.clear();
        current = null;
    }

    public StubPlayer join(String name, UUID id, String clientBrand, Set<String> listeningChannels, Set<String> permissions) {
        StubPlayer player = new StubPlayer(this, name, id, clientBrand, listeningChannels, permissions);
        online.put(id, player);
        knownNames.put(id, name);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StubPlayer player) {
        if (online.containsKey(player.getUniqueId())) {
            callEvent(new PlayerQuitEvent(player));
            online.remove(player.getUniqueId());
        }
    }

    void kick(StubPlayer player) {
        if (online.containsKey(player.getUniqueId())) {
            // The player is removed even if a listener cancels this event, unlike Paper, where a
            // cancelled PlayerKickEvent keeps the player online.
            callEvent(new PlayerKickEvent(player));
            quit(player);
        }
    }

    boolean isOnline(UUID id) {
        return online.containsKey(id);
    }

    public Collection<StubPlayer> onlinePlayers() {
        return List.copyOf(online.values());
    }

    public OfflinePlayer offlinePlayer(UUID id) {
        StubPlayer player = online.get(id);
        return player != null ? player : new OfflineRecord(id, knownNames.get(id));
    }

    public Console console() {
        return console;
    }

    /** Runs a command line, without its slash, through the executor the plugin set on that command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        CommandExecutor executor = command == null ? null : executors.get(command);
        // When the executor returns false nothing more happens in this stub, whereas Bukkit then
        // sends the command's usage message to the sender.
        return executor != null && executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void setExecutor(PluginCommand command, CommandExecutor executor) {
        executors.put(command, executor);
    }

    public PluginCommand command(String name) {
        return commands.get(name);
    }

    /** A plugin message from a player's client reaches the listener of its channel, if one is registered. */
    void receivePluginMessage(StubPlayer player, String channel, byte[] message) {
        PluginMessageListener listener = incomingChannels.get(channel);
        if (listener != null && isOnline(player.getUniqueId())) {
            listener.onPluginMessageReceived(channel, player, message);
        }
    }

    boolean isOutgoing(String channel) {
        return outgoingChannels.contains(channel);
    }

    /** Clicks a raw slot of the player's open menu; unless a listener cancels it, the item is taken out. */
    public boolean click(StubPlayer player, int rawSlot, ClickType type) {
        InventoryView view = player.openView();
        StubInventory top = (StubInventory) view.getTopInventory();
        Click event = new Click(player, view, rawSlot, top.getItem(rawSlot), type);
        callEvent(event);
        if (!event.cancelled) {
            top.setItem(rawSlot, null);
        }
        return event.cancelled;
    }

    /** Drags an item into a slot of the player's open menu; unless a listener cancels it, the item lands there. */
    public boolean drag(StubPlayer player, int rawSlot, ItemStack item) {
        Drag event = new Drag(player.openView());
        callEvent(event);
        if (!event.cancelled) {
            player.openView().getTopInventory().setItem(rawSlot, item);
        }
        return event.cancelled;
    }

    public void advanceTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            while (!tasks.isEmpty() && tasks.peek().dueTick <= tick) {
                tasks.poll().runnable.run();
            }
        }
    }

    public void advanceSeconds(int seconds) {
        advanceTicks(seconds * 20L);
    }

    public void callEvent(Object event) {
        for (Listener listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in listener registration order, and EventPriority, ignoreCancelled
                // and the plugin passed to registerEvents are all disregarded here, unlike Bukkit,
                // which sorts handlers by priority and skips cancelled events for handlers marked
                // ignoreCancelled.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException ex) {
                        // A throwing handler stops delivery to the rest, and the exception reaches
                        // the caller, unlike Bukkit, which logs the error and goes on to the
                        // remaining handlers.
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), ex.getCause());
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabledPlugins.contains(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // A channel keeps one listener in this stub, so a second registration replaces the first,
        // unlike Bukkit's Messenger, which keeps every registration and delivers the message to
        // each.
        incomingChannels.put(channel, listener);
        return new PluginMessageListenerRegistration();
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoingChannels.add(channel);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // As on Paper, a task runs on the next tick at the soonest.
        Task scheduled = new Task(task, tick + Math.max(1L, delay), taskSequence++);
        tasks.add(scheduled);
        return scheduled;
    }

    private final class Task implements BukkitTask, Comparable<Task> {
        private final Runnable runnable;
        private final long dueTick;
        private final long sequence;

        private Task(Runnable runnable, long dueTick, long sequence) {
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.sequence = sequence;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }

        @Override
        public int compareTo(Task other) {
            return dueTick != other.dueTick ? Long.compare(dueTick, other.dueTick) : Long.compare(sequence, other.sequence);
        }
    }

    private static final class Click extends InventoryClickEvent {
        private boolean cancelled;

        private Click(StubPlayer who, InventoryView view, int rawSlot, ItemStack current, ClickType type) {
            super(who, view, rawSlot, current, type);
        }

        @Override
        public void setCancelled(boolean cancel) {
            cancelled = cancel;
        }
    }

    private static final class Drag extends InventoryDragEvent {
        private boolean cancelled;

        private Drag(InventoryView view) {
            super(view);
        }

        @Override
        public void setCancelled(boolean cancel) {
            cancelled = cancel;
        }
    }

    private record OfflineRecord(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** The server console: a command sender that is not a player and keeps what it is told. */
    public static final class Console implements CommandSender {
        private final List<Component> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(Component.text(message));
        }

        @Override
        public void sendMessage(Component message) {
            messages.add(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        public List<Component> messages() {
            return List.copyOf(messages);
        }
    }
}
