/*
 * Runs a chest-GUI auction house for a Bukkit server. It validates prices and lists the held item,
 * then builds paged market, confirm, own-listing and claim-bin inventories. It also carries out
 * purchases, cancellations and claims against SQLite storage and an economy hook. Each inventory
 * is created with its own holder type, which records what every slot stands for, so a later click
 * can be mapped back to a listing or claim-bin entry id. Prices are kept as whole cents and are
 * turned into doubles only at the economy calls.
 */
package ua.brabetro.simpleauction.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import ua.brabetro.simpleauction.config.AuctionConfig;
import ua.brabetro.simpleauction.economy.EconomyHook;
import ua.brabetro.simpleauction.model.AuctionModels;
import ua.brabetro.simpleauction.model.AuctionModels.SortMode;
import ua.brabetro.simpleauction.storage.SqliteAuctionStorage;
import ua.brabetro.simpleauction.util.MessageUtil;

public class AuctionService {
    /**
     * Listing and claim-bin pages show at most this many items, which fills slots 0–44 of a
     * 54-slot chest and leaves the bottom row of nine for navigation buttons.
     */
    public static final int PAGE_SIZE = 45;
    private final AuctionConfig config;
    private final SqliteAuctionStorage storage;
    private final EconomyHook economy;
    private final MessageUtil messages;

    /** Разрешённые типы holder для {@code Inventory} GUI аукциона. */
    public sealed interface AuctionGuiHolder extends InventoryHolder
            permits MarketHolder, ConfirmHolder, MyListingsHolder, ClaimBinHolder {}

    /**
     * Holder for one market page. It keeps the page, sort and search it was built with, so
     * navigation and confirm screens can rebuild the same view.
     */
    public static final class MarketHolder implements AuctionGuiHolder {
        private final int page;
        private final SortMode sortMode;
        private final String searchQuery;  // null if no active search filter
        /**
         * Filled only for slots that actually received a listing icon. A lookup of a bottom-row or
         * empty slot therefore returns null.
         */
        private final Map<Integer, Long> slotToListingId = new HashMap<>();
        private Inventory inventory;

        MarketHolder(int page, SortMode sortMode, String searchQuery) {
            this.page = page;
            this.sortMode = sortMode;
            this.searchQuery = searchQuery;
        }

        public int getPage() { return page; }
        public SortMode getSortMode() { return sortMode; }
        public String getSearchQuery() { return searchQuery; }
        public Long getListingId(int slot) { return slotToListingId.get(slot); }
        void putSlot(int slot, long id) { slotToListingId.put(slot, id); }
        void setInventory(Inventory inv) { this.inventory = inv; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Holder for the purchase confirmation screen. It remembers the listing and the market view
     * (page, sort, search) to return to after confirming or cancelling.
     */
    public static final class ConfirmHolder implements AuctionGuiHolder {
        private final long listingId;
        private final int returnPage;
        private final SortMode returnSort;
        private final String returnSearch;
        private Inventory inventory;

        ConfirmHolder(long listingId, int returnPage, SortMode returnSort, String returnSearch) {
            this.listingId = listingId;
            this.returnPage = returnPage;
            this.returnSort = returnSort;
            this.returnSearch = returnSearch;
        }

        public long getListingId() { return listingId; }
        public int getReturnPage() { return returnPage; }
        public SortMode getReturnSort() { return returnSort; }
        public String getReturnSearch() { return returnSearch; }
        void setInventory(Inventory inv) { this.inventory = inv; }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Holder for the seller's own active listings. Slots map to listing ids in the same way as in
     * MarketHolder, but with no paging.
     */
    public static final class MyListingsHolder implements AuctionGuiHolder {
        private final Map<Integer, Long> slotToListingId = new HashMap<>();
        private Inventory inventory;

        public Long getListingId(int slot) {
            return slotToListingId.get(slot);
        }

        void putSlot(int slot, long id) {
            slotToListingId.put(slot, id);
        }

        void setInventory(Inventory inv) { this.inventory = inv; }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Holder for one page of the player's claim bin. Slots map to claim-bin entry ids, not to
     * listing ids.
     */
    public static final class ClaimBinHolder implements AuctionGuiHolder {
        private final int page;
        private final Map<Integer, Long> slotToEntryId = new HashMap<>();
        private Inventory inventory;

        ClaimBinHolder(int page) {
            this.page = page;
        }

        public int getPage() {
            return page;
        }

        public Long getEntryId(int slot) {
            return slotToEntryId.get(slot);
        }

        void putSlot(int slot, long id) {
            slotToEntryId.put(slot, id);
        }

        void setInventory(Inventory inv) { this.inventory = inv; }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public AuctionService(AuctionConfig config, SqliteAuctionStorage storage, EconomyHook economy, MessageUtil messages) {
        this.config = config;
        this.storage = storage;
        this.economy = economy;
        this.messages = messages;
    }

    /**
     * Turns user text into a price in cents, or returns -1 for anything unusable. Blank input,
     * non-numbers, zero or negative values, more than two real decimals and values outside the
     * configured min/max are all rejected. Example: "12.50" has precision 4 and scale 2, so it has
     * 2 integer digits. Stripping trailing zeros gives 12.5, whose scale of 1 is allowed. Moving
     * the point gives 1250 cents.
     */
    public long parsePriceCents(String raw) {
        if (raw == null || raw.isBlank()) {
            return -1L;
        }
        BigDecimal dollars;
        try {
            dollars = new BigDecimal(raw.trim());
        } catch (NumberFormatException ex) {
            return -1L;
        }
        if (dollars.signum() <= 0) {
            return -1L;
        }
        // Integer digits are precision minus scale. Capping them at 15 keeps the value within 17
        // digits after multiplying by 100, well inside long range. The scale cap rejects inputs
        // with huge runs of fractional digits before any further arithmetic.
        long intDigits = (long) dollars.precision() - dollars.scale();
        if (intDigits > 15 || dollars.scale() > 100) {
            return -1L;
        }
        try {
            // Trailing zeros are stripped only for the decimal check, so "5.000" passes with scale
            // 0 while "1.234" still has scale 3 and is rejected.
            BigDecimal normalized = dollars.stripTrailingZeros();
            if (normalized.scale() > 2) {
                return -1L;
            }
            BigDecimal scaled = dollars.movePointRight(2);
            // longValueExact throws if any fraction is left. The catch below maps that, like any
            // other arithmetic failure, to -1.
            long cents = scaled.longValueExact();
            if (cents < config.getMinPriceCents() || cents > config.getMaxPriceCents()) {
                return -1L;
            }
            return cents;
        } catch (ArithmeticException ex) {
            return -1L;
        }
    }

    /**
     * Lists the main-hand item in this order: economy ready, item present, not blacklisted, valid
     * price, under the seller's listing limit, listing tax paid, storage row created, hand
     * cleared. Every failure sends a message and returns false before the item leaves the hand.
     * The only exception is a storage failure, which refunds the tax that was already taken.
     */
    public boolean createListingFromHand(Player player, String rawPrice) {
        if (!economy.isReady()) {
            messages.send(player, "economy-unavailable");
            return false;
        }

        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (inHand == null || inHand.getType().isAir() || inHand.getAmount() <= 0) {
            messages.send(player, "hold-item");
            return false;
        }
        if (config.isBlacklisted(inHand.getType())) {
            messages.send(player, "item-blacklisted", Map.of("item", inHand.getType().name()));
            return false;
        }

        long priceCents = parsePriceCents(rawPrice);
        if (priceCents < 0) {
            messages.send(player, "invalid-price",
                    Map.of("min", config.formatCents(config.getMinPriceCents()), "max", config.formatCents(config.getMaxPriceCents())));
            return false;
        }
        long now = System.currentTimeMillis();
        // Only listings still active at now count toward the limit, so expired listings free up
        // slots without being cleaned up here.
        int current = storage.countActiveListingsForSeller(player.getUniqueId(), now);
        int maxAllowed = config.resolveMaxListings(player);
        if (current >= maxAllowed) {
            messages.send(player, "limit-reached", Map.of("current", String.valueOf(current), "max", String.valueOf(maxAllowed)));
            return false;
        }

        // Example: a 1250-cent price with a 5% tax gives round(62.5) = 63 cents. The economy
        // receives 0.63, since it works in whole currency units as doubles.
        long listingTaxCents = Math.round(priceCents * (config.getListingTaxPercent() / 100.0D));
        if (listingTaxCents > 0) {
            // The balance check comes before the withdrawal so a player who cannot pay gets a
            // clear message. The withdrawal result is still checked because the balance can change
            // in between.
            if (!economy.has(player, listingTaxCents / 100.0D)) {
                messages.send(player, "cannot-afford-tax", Map.of("tax", config.formatCents(listingTaxCents)));
                return false;
            }
            // Если списание провалилось - не продолжаем публикацию.
            if (!economy.withdraw(player, listingTaxCents / 100.0D)) {
                messages.send(player, "cannot-afford-tax", Map.of("tax", config.formatCents(listingTaxCents)));
                return false;
            }
        }

        // The stored bytes come from a clone taken before the hand is cleared, and the clone is
        // also used for the success message.
        ItemStack copy = inHand.clone();
        byte[] bytes = copy.serializeAsBytes();
        long expires = now + config.getListingDurationMs();
        long id = storage.createListing(player.getUniqueId(), player.getName(), priceCents, bytes, now, expires);
        // A negative id means the row was not written. The item is still in the hand at this
        // point, so only the tax has to be returned.
        if (id < 0) {
            if (listingTaxCents > 0) economy.deposit(player, listingTaxCents / 100.0D);
            return false;
        }
        player.getInventory().setItemInMainHand(null);

        messages.send(player, "listed-success", Map.of(
                "amount", String.valueOf(copy.getAmount()),
                "item", copy.getType().name(),
                "price", config.formatCents(priceCents),
                "tax", config.formatCents(listingTaxCents))
        );
        return true;
    }

    public void openMarket(Player player, int page, SortMode sortMode) {
        openMarket(player, page, sortMode, null);
    }

    public void openMarket(Player player, int page, SortMode sortMode, String searchQuery) {
        long now = System.currentTimeMillis();
        // Blank or null queries count as no search. Otherwise the query is trimmed, and that
        // trimmed text is what the holder and title carry forward.
        String normQuery = (searchQuery != null && !searchQuery.isBlank()) ? searchQuery.trim() : null;

        int totalPages;
        int safePage;
        List<AuctionModels.AuctionListing> rows;

        if (normQuery == null) {
            int total = storage.countAllActiveListings(now);
            // Pages are at least 1 even with no listings, and the requested page is clamped into
            // 1..totalPages. Example: 100 listings give ceil(100/45) = 3 pages, and a request for
            // page 5 shows page 3 at offset 90 with 10 rows.
            totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
            safePage = Math.max(1, Math.min(page, totalPages));
            rows = storage.getActiveListings(sortMode, now, PAGE_SIZE, (safePage - 1) * PAGE_SIZE);
        } else {
            // Search matching needs the deserialized item, so every active listing is loaded in
            // the chosen sort order, filtered in memory, and then paged with subList.
            List<AuctionModels.AuctionListing> all = storage.getAllActiveListings(sortMode, now);
            List<AuctionModels.AuctionListing> filtered = filterListings(all, normQuery);
            int total = filtered.size();
            totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
            safePage = Math.max(1, Math.min(page, totalPages));
            int from = (safePage - 1) * PAGE_SIZE;
            int to = Math.min(total, from + PAGE_SIZE);
            // When the slice is empty, an empty list is used; subList with from equal to to would
            // also work but would tie rows to the filtered list.
            rows = from < to ? filtered.subList(from, to) : List.of();
        }
        MarketHolder holder = new MarketHolder(safePage, sortMode, normQuery);
        String rawTitle = config.getMarketTitle()
                .replace("{page}", String.valueOf(safePage))
                .replace("{pages}", String.valueOf(totalPages));
        // Show active search query in the title so it's always visible
        String title = (normQuery != null) ? rawTitle + " &8[" + normQuery + "]" : rawTitle;
        Inventory inv = Bukkit.createInventory(holder, 54, messages.parseGui(title));
        holder.setInventory(inv);

        // The slot counter advances only when an icon is placed. Unreadable listings leave no
        // gaps, but such a page may show fewer than 45 items.
        int slot = 0;
        for (AuctionModels.AuctionListing listing : rows) {
            if (slot >= PAGE_SIZE) break;
            ItemStack icon = decorateListingIcon(listing, now, false);
            if (icon == null) continue; // corrupted bytes — skip
            inv.setItem(slot, icon);
            holder.putSlot(slot, listing.id());
            slot++;
        }

        // Fill bottom row
        ItemStack bar = makeIcon(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 45; i < 54; i++) inv.setItem(i, bar);

        // Slot 45 — Previous page (only when != first page)
        if (safePage > 1) {
            inv.setItem(45, makeIcon(Material.ARROW, "&e\u25c4 Previous Page", List.of("&7Go to page " + (safePage - 1))));
        }

        // Slot 47 — My listings
        inv.setItem(47, makeIcon(Material.CHEST, "&eYour Listings", List.of("&7View or cancel your active items")));

        // Slot 49 — Sort button (click to cycle)
        inv.setItem(49, makeIcon(Material.HOPPER, "&6Sort: &f" + sortMode.getLabel(),
                List.of("&7Click to cycle sort order")));

        // Slot 50 — Clear search (only shown when a search is active)
        if (normQuery != null) {
            inv.setItem(50, makeIcon(Material.BARRIER, "&cClear Search",
                    List.of("&7Filter: &f" + normQuery, "&7Click to show all listings")));
        }

        // Slot 51 — Claim bin
        inv.setItem(51, makeIcon(Material.ENDER_CHEST, "&bClaim Bin", List.of("&7Recover expired or unclaimed items")));

        // Slot 53 — Next page (only when != last page)
        if (safePage < totalPages) {
            inv.setItem(53, makeIcon(Material.ARROW, "&eNext Page \u25ba", List.of("&7Go to page " + (safePage + 1))));
        }

        player.openInventory(inv);
    }

    /**
     * Фильтрует список листингов: совпадение без учёта регистра по:
     * - имени продавца
     * - английскому имени материала (EMERALD, DIAMOND_SWORD)
     * - кастомному отображаемому имени предмета (если задано)
     */
    public static List<AuctionModels.AuctionListing> filterListings(List<AuctionModels.AuctionListing> source, String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        List<AuctionModels.AuctionListing> matches = new ArrayList<>();
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        for (AuctionModels.AuctionListing listing : source) {
            // Seller name
            if (listing.sellerName().toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(listing);
                continue;
            }
            ItemStack item = listing.deserializeItem();
            if (item == null) continue;
            // Material name: "EMERALD" → "emerald", "DIAMOND_SWORD" → "diamond sword"
            String matName = item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            // Both spellings are tried so that "diamond sw" and "diamond_sw" both match
            // DIAMOND_SWORD.
            if (matName.contains(needle) || item.getType().name().toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(listing);
                continue;
            }
            // Custom display name (renamed items)
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName() && meta.displayName() != null) {
                // The display name is a text component, so it is flattened to plain text to drop
                // formatting before the compare.
                String customName = plain.serialize(meta.displayName()).toLowerCase(Locale.ROOT);
                if (customName.contains(needle)) {
                    matches.add(listing);
                }
            }
        }
        return matches;
    }

    public void openConfirmMenu(Player player, long listingId, int returnPage, SortMode returnSort) {
        openConfirmMenu(player, listingId, returnPage, returnSort, null);
    }

    /**
     * Re-reads the listing rather than trusting the clicked icon, because it may have been bought,
     * cancelled or expired since the market was drawn. Gone or unreadable listings send the player
     * back to the same market view. Trying to buy one's own listing only prints a message and
     * leaves the current screen open.
     */
    public void openConfirmMenu(Player player, long listingId, int returnPage, SortMode returnSort, String returnSearch) {
        long now = System.currentTimeMillis();
        AuctionModels.AuctionListing listing = storage.getActiveListingById(listingId, now);
        if (listing == null) {
            messages.send(player, "already-sold");
            openMarket(player, returnPage, returnSort, returnSearch);
            return;
        }
        if (listing.sellerUuid().equals(player.getUniqueId())) {
            messages.send(player, "cannot-buy-own");
            return;
        }

        ItemStack decorated = decorateListingIcon(listing, now, false);
        if (decorated == null) {
            messages.send(player, "already-sold");
            openMarket(player, returnPage, returnSort, returnSearch);
            return;
        }
        ConfirmHolder holder = new ConfirmHolder(listingId, returnPage, returnSort, returnSearch);
        Inventory inv = Bukkit.createInventory(holder, 27, messages.parseGui(config.getConfirmTitle()));
        holder.setInventory(inv);

        ItemStack filler = makeIcon(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, filler);
        }

        // Slots 11, 13 and 15 are the confirm button, item preview and cancel button on an
        // otherwise filled 27-slot screen.
        inv.setItem(11, makeIcon(Material.LIME_WOOL, "&a&lCONFIRM PURCHASE",
                List.of("&7Pay &e" + config.formatCents(listing.priceCents()), "&7Seller: &f" + listing.sellerName())));
        inv.setItem(13, decorated);
        inv.setItem(15, makeIcon(Material.RED_WOOL, "&c&lCANCEL", List.of("&7Return to Auction House")));

        player.openInventory(inv);
    }

    /**
     * Buys a listing in steps that can each be undone. First an unlocked pre-check and a balance
     * check run. Next the listing is claimed in storage, after which no other buyer can get it,
     * the item is decoded, the buyer pays and the seller is paid. Any failure after the claim puts
     * the listing back to active, and a failed seller payment also refunds the buyer first. Only
     * after all money has moved is the item handed over.
     */
    public boolean executePurchase(Player buyer, long listingId) {
        if (!economy.isReady()) {
            messages.send(buyer, "economy-unavailable");
            return false;
        }
        // Early pre-check: tell player listing is gone before touching their balance
        long now = System.currentTimeMillis();
        // This read takes no lock, so it only gives early messages. The claim below is what
        // decides who gets the listing.
        AuctionModels.AuctionListing pre = storage.getActiveListingById(listingId, now);
        if (pre == null) {
            messages.send(buyer, "already-sold");
            return false;
        }
        if (pre.sellerUuid().equals(buyer.getUniqueId())) {
            messages.send(buyer, "cannot-buy-own");
            return false;
        }
        if (!economy.has(buyer, pre.priceDouble())) {
            messages.send(buyer, "not-enough-money", Map.of("price", config.formatCents(pre.priceCents())));
            return false;
        }

        AuctionModels.AuctionListing claimed = storage.claimListingForPurchase(listingId, now);
        if (claimed == null) {
            messages.send(buyer, "already-sold");
            return false;
        }
        // The item is decoded before any money moves, so an unreadable listing is released again
        // without touching either balance.
        ItemStack item = claimed.deserializeItem();
        if (item == null) {
            storage.rollbackListingToActive(claimed);
            messages.send(buyer, "already-sold");
            return false;
        }

        if (!economy.withdraw(buyer, claimed.priceDouble())) {
            storage.rollbackListingToActive(claimed);
            messages.send(buyer, "not-enough-money", Map.of("price", config.formatCents(claimed.priceCents())));
            return false;
        }

        // The buyer pays the full price and the seller receives price minus sales tax. Example:
        // 1000 cents at 10% tax gives 100 tax and a 900 payout. The floor at 0 covers tax rates
        // above 100%.
        long salesTaxCents = Math.round(claimed.priceCents() * (config.getSalesTaxPercent() / 100.0D));
        long sellerPayoutCents = Math.max(0L, claimed.priceCents() - salesTaxCents);
        // An OfflinePlayer is used so sellers who are not online can still be paid.
        OfflinePlayer seller = Bukkit.getOfflinePlayer(claimed.sellerUuid());
        if (sellerPayoutCents > 0) {
            if (!economy.deposit(seller, sellerPayoutCents / 100.0D)) {
                economy.deposit(buyer, claimed.priceDouble());
                storage.rollbackListingToActive(claimed);
                messages.send(buyer, "deposit-failed");
                return false;
            }
        }

        // A clone goes into the inventory because the original item is still used for the messages
        // below. Whatever does not fit is stored in the buyer's claim bin, one entry per leftover
        // stack, instead of being dropped.
        Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(item.clone());
        if (!overflow.isEmpty()) {
            for (ItemStack left : overflow.values()) {
                storage.addToClaimBin(buyer.getUniqueId(), left.serializeAsBytes(), "INVENTORY_FULL", now);
            }
            messages.send(buyer, "bought-to-claimbin");
        }

        messages.send(buyer, "bought-success", Map.of(
                "amount", String.valueOf(item.getAmount()),
                "item", item.getType().name(),
                "price", config.formatCents(claimed.priceCents()))
        );

        // The sale notice goes only to a seller who is online now; an offline seller still gets
        // the payout but no message.
        Player onlineSeller = Bukkit.getPlayer(claimed.sellerUuid());
        if (onlineSeller != null && onlineSeller.isOnline()) {
            messages.send(onlineSeller, "seller-sold-notify", Map.of(
                    "buyer", buyer.getName(),
                    "amount", String.valueOf(item.getAmount()),
                    "item", item.getType().name(),
                    "payout", config.formatCents(sellerPayoutCents))
            );
        }
        return true;
    }

    /**
     * Shows at most 45 of the seller's active listings, with no paging, each decorated with a
     * cancel hint instead of a purchase hint.
     */
    public void openMyListings(Player player) {
        long now = System.currentTimeMillis();
        MyListingsHolder holder = new MyListingsHolder();
        Inventory inv = Bukkit.createInventory(holder, 54, messages.parseGui(config.getMyListingsTitle()));
        holder.setInventory(inv);

        List<AuctionModels.AuctionListing> mine = storage.getSellerActiveListings(player.getUniqueId(), now);

        int slot = 0;
        for (AuctionModels.AuctionListing l : mine) {
            if (slot >= PAGE_SIZE) break;
            ItemStack icon = decorateListingIcon(l, now, true);
            if (icon == null) continue;
            inv.setItem(slot, icon);
            holder.putSlot(slot, l.id());
            slot++;
        }

        ItemStack bar = makeIcon(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, bar);
        }
        inv.setItem(49, makeIcon(Material.ARROW, "&c\u25c4 Back to Auction House", List.of()));

        player.openInventory(inv);
    }

    /**
     * Storage decides atomically whether the listing can be cancelled by this player, with the
     * admin permission letting them cancel anyone's. Null means it was already gone or not theirs.
     * The returned row's seller decides who gets the item.
     */
    public boolean cancelListing(Player player, long listingId) {
        AuctionModels.AuctionListing cancelled = storage.cancelListingAtomically(listingId, player.getUniqueId(), player.hasPermission("simpleauction.admin"));
        if (cancelled == null) {
            messages.send(player, "already-sold");
            return false;
        }

        long now = System.currentTimeMillis();
        // A seller that differs from the caller means an admin cancelled someone else's listing.
        // The raw stored bytes go into that seller's claim bin without being decoded.
        if (!cancelled.sellerUuid().equals(player.getUniqueId())) {
            // Admin cancel: route item to the seller's ClaimBin so it's not silently destroyed
            storage.addToClaimBin(cancelled.sellerUuid(), cancelled.itemBytes(), "ADMIN_CANCELLED", now);
            messages.send(player, "admin-cancelled-to-bin", Map.of("seller", cancelled.sellerName()));
            return true;
        }
        ItemStack item = cancelled.deserializeItem();
        if (item == null) {
            messages.send(player, "listing-cancelled");
            return true;
        }
        // Leftovers that do not fit are added to the seller's claim bin marked CANCELLED.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        if (!overflow.isEmpty()) {
            for (ItemStack left : overflow.values()) {
                storage.addToClaimBin(cancelled.sellerUuid(), left.serializeAsBytes(), "CANCELLED", now);
            }
        }
        messages.send(player, "listing-cancelled");
        return true;
    }

    public void openClaimBin(Player player) {
        openClaimBin(player, 1);
    }

    /**
     * Pages the claim bin in the same way as the unfiltered market: count first, clamp the page,
     * then fetch one page at an offset. The title shows page x/y only when there is more than one
     * page.
     */
    public void openClaimBin(Player player, int page) {
        int total = storage.countClaimBinForOwner(player.getUniqueId());
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        int safePage = Math.max(1, Math.min(page, totalPages));

        ClaimBinHolder holder = new ClaimBinHolder(safePage);
        String title = totalPages > 1
                ? config.getClaimBinTitle() + " &8(" + safePage + "/" + totalPages + ")"
                : config.getClaimBinTitle();
        Inventory inv = Bukkit.createInventory(holder, 54, messages.parseGui(title));
        holder.setInventory(inv);

        List<AuctionModels.ClaimBinEntry> entries =
                storage.getClaimBin(player.getUniqueId(), PAGE_SIZE, (safePage - 1) * PAGE_SIZE);

        int slot = 0;
        for (AuctionModels.ClaimBinEntry e : entries) {
            if (slot >= PAGE_SIZE) break;
            // Each display is a freshly decoded copy, so the lore added here never reaches the
            // stored entry bytes.
            ItemStack display = e.deserializeItem();
            if (display == null) continue;
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<Component> lore = meta.hasLore() && meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
                lore.add(Component.empty());
                lore.add(messages.parseGui("&7Reason: &f" + e.reason()));
                lore.add(messages.parseGui("&a\u25ba Click to claim into inventory"));
                meta.lore(lore);
                display.setItemMeta(meta);
            }
            inv.setItem(slot, display);
            holder.putSlot(slot, e.id());
            slot++;
        }

        ItemStack bar = makeIcon(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
        for (int i = 45; i < 54; i++) inv.setItem(i, bar);

        // Pagination buttons
        if (safePage > 1) {
            inv.setItem(45, makeIcon(Material.ARROW, "&e\u25c4 Previous Page", List.of("&7Go to page " + (safePage - 1))));
        }
        inv.setItem(49, makeIcon(Material.ARROW, "&c\u25c4 Back to Auction House", List.of()));
        if (safePage < totalPages) {
            inv.setItem(53, makeIcon(Material.ARROW, "&eNext Page \u25ba", List.of("&7Go to page " + (safePage + 1))));
        }

        player.openInventory(inv);
    }

    /**
     * Checks for a free slot before touching storage, so a full inventory never removes an entry.
     * The entry is removed first and the item handed over after.
     */
    public boolean claimFromBin(Player player, long entryId) {
        if (player.getInventory().firstEmpty() == -1) {
            messages.send(player, "inventory-full");
            return false;
        }
        // Delete entry first — only give item if we won the delete race (prevents duplicates)
        AuctionModels.ClaimBinEntry entry = storage.takeClaimBinItemAtomically(entryId, player.getUniqueId());
        // Null means the entry is gone or does not belong to this player, and nothing is given.
        if (entry == null) return false;

        ItemStack item = entry.deserializeItem();
        if (item == null) return false;

        // One empty slot is not enough for every item, so any leftover is put back under the
        // entry's original reason with a new timestamp, and false is returned.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        if (!overflow.isEmpty()) {
            // Inventory filled between the check and here — restore to bin
            for (ItemStack left : overflow.values()) {
                storage.addToClaimBin(player.getUniqueId(), left.serializeAsBytes(), entry.reason(), System.currentTimeMillis());
            }
            messages.send(player, "inventory-full");
            return false;
        }
        messages.send(player, "item-claimed", Map.of(
            "amount", String.valueOf(item.getAmount()),
            "item", item.getType().name()
        ));
        return true;
    }

    /**
     * Decodes the listing into a new item and appends seller, price, remaining time and a click
     * hint below any existing lore. It returns null for unreadable bytes, and callers skip such
     * listings. The flag switches the hint between cancel and purchase.
     */
    private ItemStack decorateListingIcon(AuctionModels.AuctionListing listing, long nowMs, boolean isOwnCancelView) {
        ItemStack display = listing.deserializeItem();
        if (display == null) {
            return null; // corrupted bytes in DB
        }

        ItemMeta meta = display.getItemMeta();
        if (meta != null) {
            // The existing lore is copied into a new list so the item's own lines stay first and
            // the auction lines follow.
            List<Component> lore = meta.hasLore() && meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
            lore.add(Component.empty());
            lore.add(messages.parseGui("&7Seller: &f" + listing.sellerName()));
            lore.add(messages.parseGui("&7Price: &e" + config.formatCents(listing.priceCents())));

            long leftMs = listing.expiresMs() - nowMs;
            lore.add(messages.parseGui("&7Expires in: &b" + formatRemaining(leftMs)));

            lore.add(messages.parseGui(isOwnCancelView ? "&c\u25ba Click to cancel & reclaim" : "&a\u25ba Click to purchase"));
            meta.lore(lore);
            display.setItemMeta(meta);
        }
        return display;
    }

    /**
     * Builds a one-item GUI button whose name and lore lines are parsed as GUI text. Attribute
     * lines are always hidden so weapons and armour icons show only the given text.
     */
    private ItemStack makeIcon(Material material, String name, List<String> loreLines) {
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            if (name == null || name.isBlank()) {
                // Без имени скрываем весь тултип предмета.
                meta.setHideTooltip(true);
            } else {
                meta.displayName(messages.parseGui(name));
            }
            if (!loreLines.isEmpty()) {
                List<Component> lore = new ArrayList<>();
                for (String l : loreLines) {
                    lore.add(messages.parseGui(l));
                }
                meta.lore(lore);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Whole hours and minutes, rounded down, with negatives shown as 0h 0m. Example: 5,430,000 ms
     * is 5430 s, which shows as 1h 30m.
     */
    private static String formatRemaining(long ms) {
        long sec = Math.max(0L, ms / 1000L);
        long hours = sec / 3600L;
        long mins = (sec % 3600L) / 60L;
        return hours + "h " + mins + "m";
    }
}
