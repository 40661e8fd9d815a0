/*
 * Wraps a Vault Economy provider so money can be checked, withdrawn and deposited whether or not a
 * provider is loaded. The provider is looked up once at construction and cached, and isReady looks
 * it up again only while the cache is null. Amounts of zero or below succeed at once without
 * touching the provider, even when none exists.
 */
package ua.brabetro.simpleauction.economy;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyHook {

    /**
     * Null while Vault is missing or no Economy is registered; volatile so a value set by refresh
     * on one thread is seen by the others.
     */
    private volatile Economy economy;

    public EconomyHook() {
        refresh();
    }

    /** Re-scans the ServicesManager for an Economy provider. Called on startup and whenever an economy service registers/unregisters. */
    public boolean refresh() {
        // Without the Vault plugin the cached provider is cleared, so a stale one from an earlier
        // lookup is never kept.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            economy = null;
            return false;
        }
        RegisteredServiceProvider<Economy> rsp =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        economy = rsp != null ? rsp.getProvider() : null;
        return economy != null;
    }

    public boolean isReady() {
        return economy != null || refresh();
    }

    public boolean has(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        return isReady() && economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        if (!isReady()) {
            return false;
        }
        EconomyResponse resp = economy.withdrawPlayer(player, amount);
        // A null response is treated as a failed transaction.
        return resp != null && resp.transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0) {
            return true;
        }
        if (!isReady()) {
            return false;
        }
        EconomyResponse resp = economy.depositPlayer(player, amount);
        return resp != null && resp.transactionSuccess();
    }
}
