/*
 * Loads the plug-in from target/classes into the stand-in server, as a server loads its jar, and
 * drives it the way players do: commands, clicks on menu slots and server ticks.
 */
package ua.brabetro.simpleauction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import ua.brabetro.simpleauction.service.AuctionService;

abstract class PluginTestBase {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    @TempDir
    Path workDir;
    StandInServer server;
    private ByteArrayOutputStream output;

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
    }

    void start() throws Exception {
        output = new ByteArrayOutputStream();
        server = new StandInServer(workDir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    /** Restarts with the shipped config.yml, one setting changed. */
    void restartWithSetting(String line, String replacement) throws Exception {
        Path config = workDir.resolve("plugins/SimpleAuction/config.yml");
        Files.writeString(config, Files.readString(config).replace(line, replacement));
        restart();
    }

    /** Joins the players, each with that balance. */
    void joinAll(double balance, String... names) {
        for (String name : names) {
            server.join(name);
            server.money(name, balance);
        }
    }

    void run(String name, String command) {
        server.command(name, command);
        server.tick(1);
    }

    /** Clicks a slot of the open menu and lets the deferred action run. */
    void click(String name, int slot) {
        assertTrue(server.click(name, slot), "every click in an auction menu is cancelled");
        server.tick(1);
    }

    void sell(String name, Material material, int amount, String price) {
        server.give(name, material, amount, null);
        run(name, "/ah sell " + price);
    }

    Inventory menu(String name) {
        return server.player(name).getOpenInventory().getTopInventory();
    }

    String title(String name) {
        return PLAIN.serialize(menu(name).getTitle());
    }

    /** Name and lore of a menu slot as plain text, or "" for an empty slot. */
    String slotText(String name, int slot) {
        ItemStack item = menu(name).getItem(slot);
        if (item == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getItemMeta().hasDisplayName()) {
            text.append(" ").append(PLAIN.serialize(item.getItemMeta().displayName()));
        }
        if (item.getItemMeta().hasLore()) {
            item.getItemMeta().lore().forEach(l -> text.append(" | ").append(PLAIN.serialize(l)));
        }
        return text.toString();
    }

    /** Number of menu slots, out of the PAGE_SIZE item slots above the bottom row, that hold an item. */
    int itemsShown(String name) {
        int shown = 0;
        for (int slot = 0; slot < AuctionService.PAGE_SIZE; slot++) {
            shown += menu(name).getItem(slot) != null ? 1 : 0;
        }
        return shown;
    }

    int countInInventory(String name, Material material) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = server.player(name).getInventory().getItem(slot);
            count += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return count;
    }

    String placeholder(String name, String key) {
        return server.papi(name, "%simpleauction_" + key + "%");
    }

    /** Everything printed since the last call, then forgotten. */
    String printed() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    void assertTold(String name, String message) {
        String text = printed();
        assertTrue(text.contains("[" + name + "] " + message), () -> "expected [" + name + "] " + message + " in:\n" + text);
    }
}
