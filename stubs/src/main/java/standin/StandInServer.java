/*
 * Stand-in for a Paper 1.21 server with Vault (and an in-memory economy) and PlaceholderAPI, driven
 * line by line from its console. Started with a plug-in's jar, it reads the jar's plugin.yml,
 * creates the main class in a class loader of its own with its data folder at plugins/NAME/, and
 * enables it; then it ticks 20 times a second and runs one console line between two ticks, until
 * "stop" or the end of input disables the plug-in. Tests drive it through the same methods and
 * tick it by hand. A player's id comes from their name, so it is the same on every run.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer {

    private static final String LINES = """
            join NAME | quit NAME | perm NAME NODE | give NAME MATERIAL [AMOUNT] [custom name...]
            fill NAME MATERIAL | money NAME AMOUNT | NAME: /LABEL ARGS... (console: /LABEL ARGS...)
            click NAME SLOT | drag NAME SLOT... | show NAME | papi NAME TEXT | economy off|on
            wait SECONDS | stop""";
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final File workDir;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final MemoryEconomy economy = new MemoryEconomy();
    /** The stand-in Vault: a plug-in known by name, under which the economy is registered. */
    private final Plugin vault = () -> "Vault";
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<PluginClassLoader, JavaPlugin> plugins = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[console] " + PLAIN.serialize(message));
        }
    };

    /** Plug-ins keep their data under workDir/plugins/; messages and console answers go to out. */
    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        Bukkit.setServer(this);
        pluginManager.addPlugin(vault);
        pluginManager.addPlugin(new PlaceholderAPIPlugin());
        servicesManager.register(Economy.class, economy, vault);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player p : players.values()) {
            if (p.getUniqueId().equals(uuid)) {
                return p;
            }
        }
        // In Bukkit an unknown id gives an OfflinePlayer that is not a Player; this stranger is
        // instead an offline Player with a null name, and it is not added to players, so each call
        // makes a new one.
        Player stranger = new Player(null, uuid, out);
        stranger.setOnline(false);
        return stranger;
    }

    public Player getPlayer(UUID uuid) {
        OfflinePlayer p = getOfflinePlayer(uuid);
        return p.isOnline() ? (Player) p : null;
    }

    /** Loads a plug-in's jar (or classes folder) and enables it. */
    public JavaPlugin load(File file) throws IOException, ReflectiveOperationException {
        PluginClassLoader loader = new PluginClassLoader(file, new File(workDir, "plugins"), StandInServer.class.getClassLoader());
        JavaPlugin plugin = loader.createPlugin();
        plugins.put(loader, plugin);
        pluginManager.addPlugin(plugin);
        // No onLoad step comes first here, whereas Bukkit calls onLoad on a plug-in before
        // enabling it.
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables the plug-ins, last loaded first. */
    public void stop() throws IOException {
        List<PluginClassLoader> loaded = new ArrayList<>(plugins.keySet());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.remove(loaded.get(i)));
            loaded.get(i).close();
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public Player join(String name) {
        // This is the id an offline-mode server derives from a name; an online-mode server would
        // use the account's id instead.
        Player p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), out));
        p.setOnline(true);
        out.println(name + " joined the game");
        return p;
    }

    public void quit(String name) {
        player(name).setOnline(false);
        out.println(name + " left the game");
    }

    /** A player who has joined, online or not. */
    public Player player(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return p;
    }

    /** Puts a stack in the main hand; a custom name may be null. */
    public void give(String name, Material material, int amount, String customName) {
        ItemStack item = new ItemStack(material, amount);
        if (customName != null) {
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(customName));
            item.setItemMeta(meta);
        }
        player(name).getInventory().setItemInMainHand(item);
    }

    /** Fills every empty slot of the player's inventory with a full stack. */
    public void fill(String name, Material material) {
        Inventory inv = player(name).getInventory();
        for (int slot = inv.firstEmpty(); slot >= 0; slot = inv.firstEmpty()) {
            inv.setItem(slot, new ItemStack(material, material.getMaxStackSize()));
        }
    }

    public void money(String name, double amount) {
        economy.setBalance(player(name).getUniqueId(), amount);
    }

    public double balance(String name) {
        return economy.getBalance(player(name).getUniqueId());
    }

    /** A player (or "console") types a command line such as "/ah sell 5". */
    public void command(String name, String line) {
        CommandSender sender = name.equalsIgnoreCase("console") ? console : player(name);
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        // Only commands that loaded plug-ins declare in plugin.yml are searched, and the
        // first-loaded plug-in wins a clash; Paper also has built-in commands and keeps a clashing
        // label reachable under a plug-in-name prefix.
        for (Map.Entry<PluginClassLoader, JavaPlugin> e : plugins.entrySet()) {
            for (PluginCommand command : e.getKey().getCommands()) {
                // A disabled plug-in's command is skipped and the search goes on, whereas Bukkit's
                // PluginCommand throws a CommandException when its plug-in is disabled.
                if (e.getValue().isEnabled() && command.matches(words[0])) {
                    command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                    return;
                }
            }
        }
        sender.sendMessage(Component.text("Unknown command: /" + words[0]));
    }

    /** Clicks a raw slot of the open view (-999: outside); true when a handler cancelled it. */
    public boolean click(String name, int rawSlot) {
        Player p = player(name);
        InventoryClickEvent event = new InventoryClickEvent(view(p), p, rawSlot);
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    /** Drags over raw slots of the open view; true when a handler cancelled it. */
    public boolean drag(String name, Set<Integer> rawSlots) {
        Player p = player(name);
        InventoryDragEvent event = new InventoryDragEvent(view(p), p, rawSlots);
        pluginManager.callEvent(event);
        return event.isCancelled();
    }

    private static InventoryView view(Player p) {
        if (p.getOpenInventory() == null) {
            throw new IllegalArgumentException(p.getName() + " has no menu open");
        }
        return p.getOpenInventory();
    }

    /** Prints the open menu, then the player's inventory and balance. */
    public void show(String name) {
        Player p = player(name);
        InventoryView view = p.getOpenInventory();
        out.println("menu: " + (view == null ? "none" : PLAIN.serialize(view.getTopInventory().getTitle())));
        if (view != null) {
            printSlots(view.getTopInventory());
        }
        out.println("inventory:");
        printSlots(p.getInventory());
        out.printf(Locale.ROOT, "balance: %.2f%n", balance(name));
    }

    private void printSlots(Inventory inv) {
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder line = new StringBuilder(slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                line.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
            }
            if (meta.hasLore()) {
                meta.lore().forEach(l -> line.append(" | ").append(PLAIN.serialize(l)));
            }
            out.println(line);
        }
    }

    /** The text with its %identifier_params% placeholders resolved for this player. */
    public String papi(String name, String text) {
        PlaceholderAPIPlugin papi = (PlaceholderAPIPlugin) pluginManager.getPlugin("PlaceholderAPI");
        return papi.setPlaceholders(player(name), text);
    }

    /** Registers (true) or unregisters (false) the economy provider. */
    public void economy(boolean on) {
        if (on) {
            servicesManager.register(Economy.class, economy, vault);
        } else {
            servicesManager.unregister(Economy.class);
        }
    }

    /** Runs one console line; false at "stop". */
    public boolean runLine(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "perm" -> player(w[1]).addPermission(w[2]);
                case "give" -> give(w[1], Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1,
                        w.length > 4 ? line.trim().split("\\s+", 5)[4] : null);
                case "fill" -> fill(w[1], Material.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "money" -> money(w[1], Double.parseDouble(w[2]));
                case "click" -> out.println("click " + (click(w[1], Integer.parseInt(w[2])) ? "cancelled" : "not cancelled"));
                case "drag" -> {
                    Set<Integer> slots = new HashSet<>();
                    Arrays.stream(w, 2, w.length).forEach(s -> slots.add(Integer.parseInt(s)));
                    out.println("drag " + (drag(w[1], slots) ? "cancelled" : "not cancelled"));
                }
                case "show" -> show(w[1]);
                case "papi" -> out.println(papi(w[1], line.trim().split("\\s+", 3)[2]));
                case "economy" -> economy(w[1].equals("on"));
                case "wait" -> runFor(Math.round(Double.parseDouble(w[1]) * 20));
                case "stop" -> {
                    return false;
                }
                default -> {
                    if (w[0].endsWith(":") && w.length > 1) {
                        command(w[0].substring(0, w[0].length() - 1), line.trim().split("\\s+", 2)[1]);
                    } else {
                        out.println("Lines:\n" + LINES);
                    }
                }
            }
        } catch (RuntimeException ex) {
            out.println("Cannot run '" + line.trim() + "': " + ex);
        }
        return true;
    }

    /** Ticks in real time, 20 times a second. */
    private void runFor(long ticks) throws InterruptedException {
        for (long i = 0; i < ticks; i++) {
            tick(1);
            Thread.sleep(50);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar simpleauction-stubs-1.0.0-server.jar PLUGIN.jar");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        server.load(new File(args[0]));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException ignored) {
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        boolean running = true;
        while (running) {
            long tickEnd = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(50);
            server.tick(1);
            String line = lines.poll(tickEnd - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line != null) {
                running = server.runLine(line);
                TimeUnit.NANOSECONDS.sleep(tickEnd - System.nanoTime());
            }
        }
        server.stop();
    }
}
