/*
 * Stand-in for an economy plug-in behind Vault: balances kept in memory by player id, in whole
 * cents; a withdrawal larger than the balance is refused.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {

    private final Map<UUID, Long> cents = new HashMap<>();

    public double getBalance(UUID player) {
        return cents.getOrDefault(player, 0L) / 100.0;
    }

    public void setBalance(UUID player, double amount) {
        cents.put(player, Math.round(amount * 100));
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return cents.getOrDefault(player.getUniqueId(), 0L) >= Math.round(amount * 100);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || !has(player, amount)) {
            return new EconomyResponse(0, getBalance(player.getUniqueId()), ResponseType.FAILURE, "Insufficient funds");
        }
        return transfer(player, -amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player.getUniqueId()), ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        return transfer(player, amount);
    }

    private EconomyResponse transfer(OfflinePlayer player, double amount) {
        cents.merge(player.getUniqueId(), Math.round(amount * 100), Long::sum);
        return new EconomyResponse(Math.abs(amount), getBalance(player.getUniqueId()), ResponseType.SUCCESS, null);
    }
}
