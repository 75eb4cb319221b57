// The README's example: it does the host's part on the stand-in server, and no more. See README.
package stubs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the stand-in server with the plugin jar, joins a clean Fabric player, a Fabric player with a banned mod
 * and a vanilla player, lets the verification timeout pass, opens /ofa as an admin and prints what happened.
 * Arguments: the plugin jar, and a folder for the server (emptied first).
 */
public final class ExampleRun {
    private static final String SECRET = "example-shared-secret";

    private ExampleRun() {
    }

    public static void main(String[] args) throws Exception {
        File pluginJar = new File(args[0]);
        File serverFolder = new File(args[1]);
        deleteTree(serverFolder);
        File dataFolder = new File(serverFolder, "plugins/DrataRoAC");
        dataFolder.mkdirs();

        try (WebhookReceiver receiver = new WebhookReceiver()) {
            // What a server owner does first: set the shared secret and the webhook URLs, and ban a mod.
            File configFile = new File(dataFolder, "config.yml");
            try (JarFile jar = new JarFile(pluginJar); InputStream in = jar.getInputStream(jar.getEntry("config.yml"))) {
                Files.copy(in, configFile.toPath());
            }
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set("security.hmac-secret", SECRET);
            config.set("discord.webhook-url", receiver.url("/discord"));
            config.set("webhooks.urls", List.of(receiver.url("/webhook")));
            config.save(configFile);
            YamlConfiguration banned = new YamlConfiguration();
            banned.createSection("mods", Map.of("litematica", "Schematic printing is not allowed"));
            banned.save(new File(dataFolder, "banned-mods.yml"));

            StubServer server = new StubServer(serverFolder);
            JavaPlugin plugin = server.loadPlugin(pluginJar);
            Object sheriffApi = plugin.getClass().getMethod("getSheriffApi").invoke(plugin);

            Set<String> fabricChannels = Set.of(SnitchClient.CHALLENGE_CHANNEL, SnitchClient.VERIFY_CHANNEL);
            StubPlayer alex = server.join("Alex", UUID.randomUUID(), "fabric", fabricChannels, Set.of());
            new SnitchClient(alex, SECRET).verify(List.of("minecraft:1.21.1", "fabricloader:0.16.9", "fabric-api:0.102.0", "sodium:0.5.11"));
            StubPlayer steve = server.join("Steve", UUID.randomUUID(), "fabric", fabricChannels, Set.of());
            new SnitchClient(steve, SECRET).verify(List.of("fabricloader:0.16.9", "sodium:0.5.11", "litematica:0.19.50"));
            StubPlayer notch = server.join("Notch", UUID.randomUUID(), "vanilla", Set.of(), Set.of());

            server.advanceSeconds(31);
            System.out.println("== Players after the verification timeout");
            for (StubPlayer player : List.of(alex, steve, notch)) {
                System.out.println(player.getName() + ": " + (player.isOnline()
                        ? "state=" + call(sheriffApi, "getClientType", player) + " trust=" + call(sheriffApi, "getTrustScore", player)
                                + " mods=" + call(sheriffApi, "getVerifiedMods", player)
                        : "kicked: " + plain(player.kickMessage())));
            }

            StubPlayer admin = server.join("Admin", UUID.randomUUID(), "vanilla", Set.of(), Set.of("drataro.admin", "drataro.bypass"));
            server.dispatchCommand(admin, "ofa");
            System.out.println("== /ofa dashboard");
            printItems((StubInventory) admin.openView().getTopInventory());
            server.click(admin, 10, ClickType.LEFT);
            System.out.println("== Player Inspector");
            printItems((StubInventory) admin.openView().getTopInventory());

            for (StubPlayer player : List.of(alex, notch, admin)) {
                server.quit(player);
            }
            System.out.println("== Posts the webhook receiver got");
            for (String path : List.of("/discord", "/webhook")) {
                receiver.await(path, 1).forEach(body -> System.out.println(path + " " + body));
            }
            server.stop();
            System.out.println("== player-history.yml");
            System.out.println(Files.readString(new File(dataFolder, "player-history.yml").toPath()));
        }
    }

    private static Object call(Object sheriffApi, String method, StubPlayer player) throws Exception {
        Method getter = sheriffApi.getClass().getMethod(method, UUID.class);
        return getter.invoke(sheriffApi, player.getUniqueId());
    }

    private static void printItems(StubInventory inventory) {
        System.out.println("[" + plain(inventory.title()) + "]");
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                StubItemMeta meta = (StubItemMeta) item.getItemMeta();
                System.out.println("  slot " + slot + " " + item.getType() + " " + plain(meta.displayName())
                        + meta.lore().stream().map(ExampleRun::plain).toList());
            }
        }
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
