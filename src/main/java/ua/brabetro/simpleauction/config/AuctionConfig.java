/*
 * Reads the plugin's config.yml once: price bounds and taxes, listing duration and limits, the
 * material blacklist and the menu titles. Amounts are set in currency units and kept as whole
 * cents, like every price in the plugin.
 */
package ua.brabetro.simpleauction.config;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class AuctionConfig {

    private static final String LIMIT_PERMISSION = "simpleauction.limit.";

    private final String currencySymbol;
    private final long minPriceCents;
    private final long maxPriceCents;
    private final double listingTaxPercent;
    private final double salesTaxPercent;
    private final long listingDurationMs;
    private final ConfigurationSection listingLimits;
    /** Material names in upper case, so the check ignores case. */
    private final Set<String> blacklist = new HashSet<>();
    private final String marketTitle;
    private final String confirmTitle;
    private final String myListingsTitle;
    private final String claimBinTitle;

    public AuctionConfig(FileConfiguration config) {
        currencySymbol = config.getString("currency-symbol", "$");
        minPriceCents = Math.round(config.getDouble("min-price", 1.0D) * 100.0D);
        maxPriceCents = Math.round(config.getDouble("max-price", 1_000_000.0D) * 100.0D);
        listingTaxPercent = config.getDouble("listing-tax-percent", 0.0D);
        salesTaxPercent = config.getDouble("sales-tax-percent", 0.0D);
        // Example: 0.01 hours gives 36,000 ms.
        listingDurationMs = Math.round(config.getDouble("listing-duration-hours", 48.0D) * 3_600_000L);
        listingLimits = config.getConfigurationSection("listing-limits");
        for (String name : config.getStringList("blacklist")) {
            blacklist.add(name.toUpperCase(Locale.ROOT));
        }
        marketTitle = config.getString("titles.market", "&8Auction House &7({page}/{pages})");
        confirmTitle = config.getString("titles.confirm", "&8Confirm Purchase");
        myListingsTitle = config.getString("titles.my-listings", "&8Your Listings");
        claimBinTitle = config.getString("titles.claim-bin", "&8Claim Bin");
    }

    public long getMinPriceCents() { return minPriceCents; }
    public long getMaxPriceCents() { return maxPriceCents; }
    public double getListingTaxPercent() { return listingTaxPercent; }
    public double getSalesTaxPercent() { return salesTaxPercent; }
    public long getListingDurationMs() { return listingDurationMs; }
    public String getMarketTitle() { return marketTitle; }
    public String getConfirmTitle() { return confirmTitle; }
    public String getMyListingsTitle() { return myListingsTitle; }
    public String getClaimBinTitle() { return claimBinTitle; }

    public boolean isBlacklisted(Material material) {
        return blacklist.contains(material.name());
    }

    /** Two decimals after the currency symbol; for example, 1250 gives $12.50. */
    public String formatCents(long cents) {
        return currencySymbol + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * The default limit, raised to the highest other limit whose simpleauction.limit.<key>
     * permission the player has. Without a listing-limits section every player gets 5.
     */
    public int resolveMaxListings(Player player) {
        if (listingLimits == null) {
            return 5;
        }
        int max = listingLimits.getInt("default", 5);
        for (String key : listingLimits.getKeys(false)) {
            if (!key.equals("default") && player.hasPermission(LIMIT_PERMISSION + key)) {
                max = Math.max(max, listingLimits.getInt(key, max));
            }
        }
        return max;
    }
}
