/*
 * Routes clicks in the auction menus to AuctionService and keeps the EconomyHook in step with
 * changes to Economy services. Any click or drag while an auction menu holder owns the top
 * inventory is cancelled first, so items cannot move in or out. Only then does the clicked slot
 * pick an action, and the type of the open holder decides how slots are read. Each action is
 * deferred to the next tick with runTask and checks that the player is still online, because
 * Bukkit does not support changing the open inventory from inside a click event. The page, sort
 * and search carried by the holder are passed on so the player returns to the same view.
 */
package ua.brabetro.simpleauction.listener;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

import ua.brabetro.simpleauction.economy.EconomyHook;
import ua.brabetro.simpleauction.model.AuctionModels;
import ua.brabetro.simpleauction.service.AuctionService;

/**
 * Handles clicks in auction GUIs and refreshes the economy hook when an Economy service
 * registers/unregisters. GUI actions are scheduled to run on the next tick.
 */
public class AuctionListener implements Listener {

    private final JavaPlugin plugin;
    private final AuctionService service;
    private final EconomyHook economy;

    public AuctionListener(JavaPlugin plugin, AuctionService service, EconomyHook economy) {
        this.plugin = plugin;
        this.service = service;
        this.economy = economy;
    }

    /**
     * HIGHEST priority makes this cancellation override decisions from listeners with lower
     * priority.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder topHolder = event.getView().getTopInventory().getHolder();
        if (!(topHolder instanceof AuctionService.AuctionGuiHolder)) {
            return;
        }
        // Cancelled before any slot checks, so clicks in the player's own inventory, including
        // shift-clicks that would move items into the menu, are blocked too.
        event.setCancelled(true);

        // only clicks inside the top inventory (the GUI itself) trigger actions
        if (event.getClickedInventory() != event.getView().getTopInventory()) {
            // Also reached for clicks outside the window, where getClickedInventory returns null.
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // getSlot indexes the clicked inventory, which is always the top menu at this point, so
        // the numbers below are menu positions.
        int slot = event.getSlot();

        if (topHolder instanceof AuctionService.MarketHolder market) {
            handleMarketClick(player, market, slot);

        } else if (topHolder instanceof AuctionService.ConfirmHolder confirm) {
            // Slot 11 buys the listing stored in the holder and then reopens the market at the
            // page, sort and search the player came from; slot 15 returns there without buying.
            if (slot == 11) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    service.executePurchase(player, confirm.getListingId());
                    service.openMarket(player, confirm.getReturnPage(), confirm.getReturnSort(), confirm.getReturnSearch());
                });
            } else if (slot == 15) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    service.openMarket(player, confirm.getReturnPage(), confirm.getReturnSort(), confirm.getReturnSearch());
                });
            }

        } else if (topHolder instanceof AuctionService.MyListingsHolder mine) {
            // Slot 49 always opens page 1 of the market sorted NEWEST, whatever view the player
            // came from.
            if (slot == 49) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        service.openMarket(player, 1, AuctionModels.SortMode.NEWEST);
                    }
                });
                return;
            }
            // Any other slot is looked up as a listing. A null id means the slot holds no listing
            // and the click does nothing. Otherwise the listing is cancelled and the list is
            // reopened to show the change.
            Long listingId = mine.getListingId(slot);
            if (listingId != null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    service.cancelListing(player, listingId);
                    service.openMyListings(player);
                });
            }

        } else if (topHolder instanceof AuctionService.ClaimBinHolder bin) {
            // Slot 45 goes back only when the page is above 1. Slot 53 always asks for the next
            // page and leaves any upper limit to openClaimBin.
            if (slot == 45 && bin.getPage() > 1) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        service.openClaimBin(player, bin.getPage() - 1);
                    }
                });
                return;
            }
            if (slot == 53) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        service.openClaimBin(player, bin.getPage() + 1);
                    }
                });
                return;
            }
            if (slot == 49) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        service.openMarket(player, 1, AuctionModels.SortMode.NEWEST);
                    }
                });
                return;
            }
            // After a claim the same page is reopened; for example, a claim on page 2 calls
            // openClaimBin(player, 2) on the next tick.
            Long entryId = bin.getEntryId(slot);
            if (entryId != null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    service.claimFromBin(player, entryId);
                    service.openClaimBin(player, bin.getPage());
                });
            }
        }
    }

    private void handleMarketClick(Player player, AuctionService.MarketHolder market, int slot) {
        // Paging follows the claim-bin rule: slot 45 goes back only when the page is above 1, and
        // slot 53 always moves forward. Both keep the current sort and search.
        if (slot == 45 && market.getPage() > 1) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    service.openMarket(player, market.getPage() - 1, market.getSortMode(), market.getSearchQuery());
                }
            });
        } else if (slot == 53) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    service.openMarket(player, market.getPage() + 1, market.getSortMode(), market.getSearchQuery());
                }
            });
        } else if (slot == 47) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    service.openMyListings(player);
                }
            });
        } else if (slot == 49) {
            // Cycles the sort and restarts at page 1 but keeps the search; for example, PRICE_HIGH
            // wraps back to NEWEST.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    service.openMarket(player, 1, market.getSortMode().next(), market.getSearchQuery());
                }
            });
        } else if (slot == 50 && market.getSearchQuery() != null) {
            // clears the active search
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    service.openMarket(player, 1, market.getSortMode(), null);
                }
            });
        } else if (slot == 51) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    service.openClaimBin(player, 1);
                }
            });
        } else {
            // Every other slot ends up here, including 45 on page 1 and 50 when there is no
            // search. These slots act only if the holder maps them to a listing.
            Long listingId = market.getListingId(slot);
            if (listingId != null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        // The current page, sort and search travel into the confirm holder, so
                        // both of its buttons can reopen this exact view.
                        service.openConfirmMenu(player, listingId, market.getPage(), market.getSortMode(), market.getSearchQuery());
                    }
                });
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag is cancelled while an auction menu is on top, even one that covers only slots
        // in the player's own inventory.
        if (event.getView().getTopInventory().getHolder() instanceof AuctionService.AuctionGuiHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        // Matches on the service class, so any Economy registration triggers a fresh lookup that
        // picks up whichever provider is registered now.
        if (event.getProvider().getService() == Economy.class) {
            economy.refresh();
        }
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        // After an unregister, refresh may find no provider and leave the hook empty until another
        // registers or isReady retries.
        if (event.getProvider().getService() == Economy.class) {
            economy.refresh();
        }
    }
}
