/*
 * Drives the /ofa admin dashboard through a TestServer with stub players and inventories: who may
 * open it, the slot layout of each screen, mod policy toggles in the player inspector, the policy
 * panel, the log screens and paging. The helpers read the viewer's top inventory as a map from
 * slot to display name or as a list of materials, and read policy YAML files back from the data
 * folder. Each test can therefore check both what the screen shows and what was saved.
 */
package com.drataro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubInventory;
import stubs.StubItemMeta;
import stubs.StubPlayer;

class AdminMenuTest {
    @TempDir
    Path root;

    @Test
    void ofaAnswersTheConsoleAndNonAdminsAndOpensTheDashboardForAdmins() throws Exception {
        try (TestServer test = new TestServer(root)) {
            test.server.dispatchCommand(test.server.console(), "ofa");
            // The console gets a text reply and no screen.
            assertEquals("Only players can use this command.", TestServer.plain(test.server.console().messages().get(0)));

            // A joined player without admin rights is refused in red, and no inventory is opened.
            StubPlayer guest = test.join("Guest", "vanilla", Set.of());
            test.server.dispatchCommand(guest, "ofa");
            Component denial = guest.messages().get(0);
            assertEquals("You do not have permission to use this command.", TestServer.plain(denial));
            assertEquals(NamedTextColor.RED, denial.color());
            assertNull(guest.openView());

            StubPlayer admin = admin(test);
            assertEquals("One For All Sheriff", TestServer.plain(screen(admin).title()));
            // The dashboard buttons sit in slots 10, 12, 14 and 16, with Close in slot 53.
            assertEquals(Map.of(10, "Player Inspector", 12, "Mod Control Panel", 14, "Live Monitoring", 16, "Alerts Panel",
                    53, "Close"), names(admin));
        }
    }

    @Test
    void inspectorOpensAPlayersModsWhoseClicksToggleThePolicy() throws Exception {
        // The extra arguments come in key and value pairs; this pair seeds flagged-mods.yml with
        // minihud.
        try (TestServer test = new TestServer(root, "flagged-mods.yml", "minihud")) {
            StubPlayer zed = test.fabric("zed");
            test.snitch(zed).verify(List.of("sodium", "minihud", "iris"));
            test.fabric("Bob");
            StubPlayer admin = admin(test);
            test.server.click(admin, 10, ClickType.LEFT);
            // The inspector lists every online player, the admin included, in the order Admin,
            // Bob, zed, with Back, Refresh and Close in slots 45, 49 and 53.
            assertEquals(Map.of(0, "Admin", 1, "Bob", 2, "zed", 45, "Back", 49, "Refresh", 53, "Close"), names(admin));
            assertEquals(List.of("Client Type: FABRIC_VERIFIED", "Trust Score: 58", "Mods: 3 detected", "Click to inspect mod policy"),
                    meta(screen(admin).getItem(2)).lore().stream().map(TestServer::plain).toList());

            test.server.click(admin, 1, ClickType.LEFT);
            // Bob never verified, so his mod screen shows only a placeholder in slot 22.
            assertEquals("No verified mods", names(admin).get(22));
            test.server.click(admin, 45, ClickType.LEFT);
            test.server.click(admin, 2, ClickType.LEFT);
            // zed's mods show in sorted order, iris, minihud and sodium; minihud is yellow because
            // the seeded file flags it.
            assertEquals(List.of(Material.LIME_DYE, Material.YELLOW_DYE, Material.LIME_DYE), materials(admin, 0, 1, 2));

            // Reopens zed, then a left click bans slot 2 (sodium) and a right click flags slot 0
            // (iris); each click sends a message, recolours the item and writes the policy file.
            test.server.click(admin, 2, ClickType.LEFT);
            test.server.click(admin, 0, ClickType.RIGHT);
            assertEquals(List.of("Banned mod: sodium", "Flagged mod: iris"), admin.messages().stream().map(TestServer::plain).toList());
            assertEquals(List.of(Material.YELLOW_DYE, Material.YELLOW_DYE, Material.RED_DYE), materials(admin, 0, 1, 2));
            assertEquals(Set.of("sodium"), policyFile(test, "banned-mods.yml"));
            assertEquals(Set.of("iris", "minihud"), policyFile(test, "flagged-mods.yml"));

            // A new report naming the now-banned sodium kicks zed on the next tick.
            test.snitch(zed).verify(List.of("sodium"));
            test.server.advanceTicks(1);
            assertEquals("Banned mod detected: sodium", TestServer.plain(zed.kickMessage()));
        }
    }

    @Test
    void modControlPanelListsAndTogglesPolicyEntries() throws Exception {
        try (TestServer test = new TestServer(root, "banned-mods.yml", "litematica", "flagged-mods.yml", "minihud")) {
            StubPlayer admin = admin(test);
            test.server.click(admin, 12, ClickType.LEFT);
            // Slot 0 holds the banned litematica and slot 1 the flagged minihud.
            assertEquals(List.of(Material.RED_DYE, Material.YELLOW_DYE), materials(admin, 0, 1));

            // Unbanning removes litematica from the list, so minihud moves up to slot 0; the right
            // click then clears minihud as well.
            test.server.click(admin, 0, ClickType.LEFT);
            assertEquals("Unbanned mod: litematica", TestServer.plain(admin.messages().get(0)));
            assertEquals("minihud", names(admin).get(0));
            test.server.click(admin, 0, ClickType.RIGHT);
            assertEquals("No policy entries", names(admin).get(22));
            // banned-mods.yml keeps its mods section, now empty; policyFile would throw if the
            // section were gone.
            assertEquals(Set.of(), policyFile(test, "banned-mods.yml"));
        }
    }

    @Test
    void logScreensShowTheNewestEntriesUpToTheirLimit() throws Exception {
        try (TestServer test = new TestServer(root, "monitor.max-join-entries", 20)) {
            StubPlayer admin = admin(test);
            // Slot 16 is the Alerts Panel, which holds nothing before any alert.
            test.server.click(admin, 16, ClickType.LEFT);
            assertEquals("No entries", names(admin).get(22));

            IntStream.range(0, 20).forEach(i -> test.fabric("Player" + i));
            // The list stops at the cap of 20, with Player0 first and Player19 last.
            List<String> joins = test.menu(14);
            assertEquals(20, joins.size());
            assertTrue(joins.get(0).endsWith("Player0 joined as UNVERIFIED."));
            assertTrue(joins.get(19).endsWith("Player19 joined as UNVERIFIED."));
        }
    }

    @Test
    void pagedScreensNavigateAndNoItemCanBeTakenOrDragged() throws Exception {
        try (TestServer test = new TestServer(root)) {
            // 45 players plus the admin make 46 entries, one more than a page holds, so the
            // inspector has two pages and page 2 holds only Player144.
            IntStream.range(0, 45).forEach(i -> test.fabric("Player" + (100 + i)));
            StubPlayer admin = admin(test);
            test.server.click(admin, 10, ClickType.LEFT);
            assertEquals("Inspector (1/2)", TestServer.plain(screen(admin).title()));
            assertEquals("Next Page", names(admin).get(50));
            // The first page has no Previous Page button in slot 48.
            assertNull(names(admin).get(48));

            test.server.click(admin, 50, ClickType.LEFT);
            assertEquals("Inspector (2/2)", TestServer.plain(screen(admin).title()));
            assertEquals(Map.of(0, "Player144", 45, "Back", 48, "Previous Page", 49, "Refresh", 53, "Close"), names(admin));
            // Previous Page goes back to page 1, and Refresh keeps the same page.
            test.server.click(admin, 48, ClickType.LEFT);
            assertTrue(test.server.click(admin, 49, ClickType.LEFT));
            assertEquals("Inspector (1/2)", TestServer.plain(screen(admin).title()));
            // Dragging paper into the empty slot 46 leaves that slot empty.
            assertTrue(test.server.drag(admin, 46, new ItemStack(Material.PAPER)));
            assertNull(screen(admin).getItem(46));

            // Back from the inspector returns to the dashboard, and Close shuts the view.
            assertTrue(test.server.click(admin, 45, ClickType.LEFT));
            assertEquals("One For All Sheriff", TestServer.plain(screen(admin).title()));
            assertTrue(test.server.click(admin, 53, ClickType.LEFT));
            assertNull(admin.openView());
        }
    }

    /**
     * Joins an admin and runs /ofa, so the dashboard is already open on return.
     */
    private static StubPlayer admin(TestServer test) {
        StubPlayer admin = test.admin();
        test.server.dispatchCommand(admin, "ofa");
        return admin;
    }

    private static StubInventory screen(StubPlayer viewer) {
        return (StubInventory) viewer.openView().getTopInventory();
    }

    private static StubItemMeta meta(ItemStack item) {
        return (StubItemMeta) item.getItemMeta();
    }

    /**
     * The TreeMap leaves out empty slots, so a missing key means that slot holds nothing.
     */
    private static Map<Integer, String> names(StubPlayer viewer) {
        Map<Integer, String> names = new TreeMap<>();
        for (int slot = 0; slot < screen(viewer).size(); slot++) {
            ItemStack item = screen(viewer).getItem(slot);
            if (item != null) {
                names.put(slot, TestServer.plain(meta(item).displayName()));
            }
        }
        return names;
    }

    /**
     * Every slot passed in must hold an item, because getType is called on it.
     */
    private static List<Material> materials(StubPlayer viewer, int... slots) {
        return IntStream.of(slots).mapToObj(slot -> screen(viewer).getItem(slot).getType()).toList();
    }

    /**
     * Returns the top-level keys of the mods section, that is the mod ids in that policy file.
     */
    private static Set<String> policyFile(TestServer test, String name) {
        return YamlConfiguration.loadConfiguration(new File(test.dataFolder, name)).getConfigurationSection("mods").getKeys(false);
    }
}
