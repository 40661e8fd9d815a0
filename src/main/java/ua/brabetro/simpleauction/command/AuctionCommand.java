/*
 * Runs /auction (alias /ah) for players: no arguments opens the market, and the sub-commands
 * sell, search, listings, claim and cancel go to the matching AuctionService call. The console
 * and anything unrecognised get a message instead.
 */
package ua.brabetro.simpleauction.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ua.brabetro.simpleauction.model.AuctionModels.SortMode;
import ua.brabetro.simpleauction.service.AuctionService;
import ua.brabetro.simpleauction.util.MessageUtil;

public class AuctionCommand implements CommandExecutor {

    private final AuctionService service;
    private final MessageUtil messages;

    public AuctionCommand(AuctionService service, MessageUtil messages) {
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }
        if (args.length == 0) {
            service.openMarket(player, 1, SortMode.NEWEST);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "sell" -> {
                if (args.length != 2) {
                    sendUsage(player, label);
                } else {
                    service.createListingFromHand(player, args[1]);
                }
            }
            // Every word after "search" is part of the query, e.g. "/ah search diamond sw".
            case "search" -> {
                if (args.length < 2) {
                    sendUsage(player, label);
                } else {
                    service.openMarket(player, 1, SortMode.NEWEST, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                }
            }
            case "listings" -> service.openMyListings(player);
            case "claim" -> service.openClaimBin(player);
            // The service decides who may cancel: the seller, or anyone with simpleauction.admin.
            case "cancel" -> {
                Long id = args.length == 2 ? parseId(args[1]) : null;
                if (id == null) {
                    sendUsage(player, label);
                } else {
                    service.cancelListing(player, id);
                }
            }
            default -> sendUsage(player, label);
        }
        return true;
    }

    /** Null for text that is not a whole number. */
    private static Long parseId(String raw) {
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private void sendUsage(Player player, String label) {
        messages.send(player, "usage", Map.of("label", label));
    }
}
