/*
 * Exposes auction counts to PlaceholderAPI under the simpleauction identifier, reading them from
 * the plugin's storage each time a placeholder is resolved, so no auction menu needs to be open.
 * Each request reads the clock once and passes that time to the listing counts.
 */
package ua.brabetro.simpleauction.hook;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import ua.brabetro.simpleauction.SimpleAuctionPlugin;

/**
 * PlaceholderAPI hook. These placeholders work without an open auction UI.
 */
public class AuctionPlaceholderExpansion extends PlaceholderExpansion {

    private final SimpleAuctionPlugin plugin;

    public AuctionPlaceholderExpansion(SimpleAuctionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "simpleauction";
    }

    @Override
    public String getAuthor() {
        return "AuctionDev";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params == null) {
            return "";
        }
        long now = System.currentTimeMillis();
        // Keys match case-insensitively. An unknown key returns null, which PlaceholderAPI treats
        // as an unhandled placeholder. The per-player keys give 0 when no player is supplied.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "active" -> String.valueOf(plugin.getStorage().countAllActiveListings(now));
            case "my_listings" -> player != null
                    ? String.valueOf(plugin.getStorage().countActiveListingsForSeller(player.getUniqueId(), now))
                    : "0";
            case "claim_bin" -> player != null
                    ? String.valueOf(plugin.getStorage().countClaimBinForOwner(player.getUniqueId()))
                    : "0";
            default -> null;
        };
    }
}
