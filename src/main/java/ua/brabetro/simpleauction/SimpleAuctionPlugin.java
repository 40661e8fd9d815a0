/*
 * The plugin's entry point. onEnable saves the default config, opens auction.db in the data
 * folder and wires the service, the menu listener, the /auction command, the expiry sweep and,
 * when PlaceholderAPI is loaded, the placeholder expansion. onDisable drains the storage writer so
 * queued changes reach the database.
 */
package ua.brabetro.simpleauction;

import java.io.File;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import ua.brabetro.simpleauction.command.AuctionCommand;
import ua.brabetro.simpleauction.config.AuctionConfig;
import ua.brabetro.simpleauction.economy.EconomyHook;
import ua.brabetro.simpleauction.hook.AuctionPlaceholderExpansion;
import ua.brabetro.simpleauction.listener.AuctionListener;
import ua.brabetro.simpleauction.service.AuctionService;
import ua.brabetro.simpleauction.storage.SqliteAuctionStorage;
import ua.brabetro.simpleauction.util.MessageUtil;

public class SimpleAuctionPlugin extends JavaPlugin {

    /** The expiry sweep runs about once a minute, at 20 ticks a second. */
    private static final long SWEEP_PERIOD_TICKS = 20L * 60L;

    private SqliteAuctionStorage storage;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        AuctionConfig config = new AuctionConfig(getConfig());
        MessageUtil messages = new MessageUtil(getConfig());

        storage = new SqliteAuctionStorage(new File(getDataFolder(), "auction.db"), getLogger());
        try {
            storage.init();
        } catch (SQLException ex) {
            getLogger().severe("Could not open auction.db: " + ex.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        EconomyHook economy = new EconomyHook();
        AuctionService service = new AuctionService(config, storage, economy, messages);
        Bukkit.getPluginManager().registerEvents(new AuctionListener(this, service, economy), this);
        getCommand("auction").setExecutor(new AuctionCommand(service, messages));
        // Expired listings stay in storage until this sweep moves them to their sellers' claim bins.
        Bukkit.getScheduler().runTaskTimer(this, () -> storage.sweepExpiredListings(System.currentTimeMillis()),
                SWEEP_PERIOD_TICKS, SWEEP_PERIOD_TICKS);

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new AuctionPlaceholderExpansion(this).register();
        }
    }

    @Override
    public void onDisable() {
        if (storage != null) {
            storage.shutdown();
        }
    }

    public SqliteAuctionStorage getStorage() {
        return storage;
    }
}
