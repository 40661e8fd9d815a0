/*
 * Holds the auction data types: the sort order cycled by the market's sort button, and records for
 * a listing and a claim-bin entry. Both records keep their item as serialized bytes and rebuild an
 * ItemStack on demand. They return null for missing or unreadable bytes instead of throwing.
 */
package ua.brabetro.simpleauction.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class AuctionModels {

    private AuctionModels() {
    }

    public enum SortMode {
        NEWEST("Newest First"),
        PRICE_LOW("Lowest Price"),
        PRICE_HIGH("Highest Price");

        private final String label;

        SortMode(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /** Next mode in cycle (used by the sort button). */
        public SortMode next() {
            SortMode[] vals = values();
            // Wraps after the last constant: PRICE_HIGH has ordinal 2, and (2 + 1) % 3 = 0 gives
            // NEWEST.
            return vals[(ordinal() + 1) % vals.length];
        }
    }

    public record AuctionListing(long id, UUID sellerUuid, String sellerName,
                                 long priceCents, byte[] itemBytes,
                                 long createdMs, long expiresMs) {

        /**
         * Callers must handle null, because any exception during deserialization is swallowed.
         */
        public ItemStack deserializeItem() {
            if (itemBytes == null || itemBytes.length == 0) {
                return null;
            }
            try {
                return ItemStack.deserializeBytes(itemBytes);
            } catch (Exception ex) {
                return null;
            }
        }

        public double priceDouble() {
            // Prices are stored as whole cents; for example, 1250 cents gives 12.5.
            return priceCents / 100.0;
        }
    }

    public record ClaimBinEntry(long id, UUID ownerUuid, byte[] itemBytes,
                                String reason, long createdMs) {

        /**
         * Same null-on-failure behaviour as the listing's deserializeItem.
         */
        public ItemStack deserializeItem() {
            if (itemBytes == null || itemBytes.length == 0) {
                return null;
            }
            try {
                return ItemStack.deserializeBytes(itemBytes);
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
