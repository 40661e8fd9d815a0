/*
 * The rules and error paths that the jobs rest on: what selling and buying refuse, the price and
 * listing-limit rules, where a bought item goes when it does not fit, and the command's refusals.
 */
package ua.brabetro.simpleauction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/**
 * Like the job tests, each test runs on a fresh server, with the ids, balances and database
 * starting empty.
 */
class AuctionRulesTest extends PluginTestBase {

    @Test
    void sellRefusesWithAReasonAndTheItemStaysInHand() {
        joinAll(100, "alice");
        run("alice", "/ah sell 5");
        assertTold("alice", "Hold the item you want to sell in your main hand.");
        // BEDROCK is refused by the blacklist in the shipped config.yml.
        sell("alice", Material.BEDROCK, 1, "5");
        assertTold("alice", "BEDROCK cannot be sold at the auction house.");
        // The refused sales below leave this one diamond in alice's hand.
        server.give("alice", Material.DIAMOND, 1, null);
        // These are refused as not a number, at or below zero, with three decimals, below $1.00
        // and above $1,000,000.00.
        for (String price : List.of("abc", "0", "-5", "1.234", "0.99", "1000000.01")) {
            run("alice", "/ah sell " + price);
            assertTold("alice", "The price must be a number from $1.00 to $1000000.00, with at most two decimals.");
        }
        // 2% of $100 is $2.00, more than the $1.99 she has, so nothing is taken.
        server.money("alice", 1.99);
        run("alice", "/ah sell 100");
        assertTold("alice", "You cannot afford the listing tax of $2.00.");
        assertEquals(1.99, server.balance("alice"), 1e-9);
        assertEquals(Material.DIAMOND, server.player("alice").getInventory().getItemInMainHand().getType());
        assertEquals("0", placeholder("alice", "active"));
    }

    @Test
    void pricesAtTheBoundsAreTakenAndTheListingLimitRisesWithPermission() {
        joinAll(100_000, "alice");
        // "5.000" is taken even though it has three decimals, because it equals 5.00, whereas
        // "1.234" is refused.
        String[][] accepted = {{"1", "$1.00"}, {"1000000", "$1000000.00"}, {"5.000", "$5.00"}, {"12.5", "$12.50"}, {"3", "$3.00"}};
        for (String[] price : accepted) {
            sell("alice", Material.DIAMOND, 1, price[0]);
            assertTold("alice", "Listed 1x DIAMOND for " + price[1]);
        }
        // The sixth listing hits the default limit of 5.
        sell("alice", Material.DIAMOND, 1, "5");
        assertTold("alice", "You already have 5 of 5 active listings.");
        server.player("alice").addPermission("simpleauction.limit.vip");
        // A diamond is still in hand from the refused sale, so each pass sells it and then gives
        // the next one.
        for (int i = 6; i <= 10; i++) {
            run("alice", "/ah sell 5");
            server.give("alice", Material.DIAMOND, 1, null);
        }
        run("alice", "/ah sell 5");
        assertTold("alice", "You already have 10 of 10 active listings.");
        // With two limit permissions the highest one wins.
        server.player("alice").addPermission("simpleauction.limit.mvp");
        run("alice", "/ah sell 5");
        assertEquals("11", placeholder("alice", "my_listings"));
    }

    @Test
    void buyRefusesOwnListingsShortMoneySoldListingsAndAMissingEconomy() {
        joinAll(100, "alice", "bob", "carol");
        sell("alice", Material.DIAMOND, 1, "50");
        run("alice", "/ah");
        // A player's own listing is refused at the first click, before any confirm screen.
        click("alice", 0);
        assertTold("alice", "You cannot buy your own listing.");

        server.money("bob", 49.99);
        run("bob", "/ah");
        click("bob", 0);
        click("bob", 11);
        assertTold("bob", "You need $50.00 to buy this.");

        server.money("bob", 100);
        server.economy(false);
        run("bob", "/ah");
        click("bob", 0);
        click("bob", 11);
        assertTold("bob", "The economy is unavailable right now.");
        server.economy(true);

        // bob has the confirm screen open while carol buys the listing first.
        run("bob", "/ah");
        click("bob", 0);
        run("carol", "/ah");
        click("carol", 0);
        click("carol", 11);
        printed();
        click("bob", 11);
        assertTold("bob", "That listing is no longer available.");
        // The late confirm takes no money and gives no item.
        assertEquals(100, server.balance("bob"), 1e-9);
        assertEquals(50, server.balance("carol"), 1e-9);
        assertEquals(0, countInInventory("bob", Material.DIAMOND));
    }

    @Test
    void theConfirmScreenReturnsToTheSameViewAndAnItemThatDoesNotFitGoesToTheClaimBin() {
        joinAll(100, "alice", "bob");
        sell("alice", Material.DIAMOND, 2, "10");
        sell("alice", Material.EMERALD, 1, "20");
        // alice is offline when the sale happens and is still paid, as the last check shows.
        server.quit("alice");
        run("bob", "/ah search diamond");
        click("bob", 49);
        click("bob", 0);
        // Slot 15 of the confirm screen goes back to the same filtered, sorted market page.
        click("bob", 15);
        assertEquals("Auction House (1/1) [diamond]", title("bob"));
        assertTrue(slotText("bob", 49).contains("Sort: Lowest Price"));

        click("bob", 0);
        server.fill("bob", Material.STONE);
        printed();
        click("bob", 11);
        assertTold("bob", "Your inventory is full; what did not fit went to your claim bin.");
        assertEquals("1", placeholder("bob", "claim_bin"));
        // 0.20 and 0.40 are the listing taxes, and 9.50 is the $10 sale less 5% sales tax.
        assertEquals(100 - 0.20 - 0.40 + 9.50, server.balance("alice"), 1e-9);
    }

    @Test
    void theCommandRefusesTheConsoleAndUnknownSubcommands() {
        server.join("alice");
        // The console is the sender named "console".
        run("console", "/auction");
        assertTold("console", "Only players can use the auction house.");
        run("alice", "/ah bogus");
        assertTold("alice", "Usage: /ah [sell");
        run("alice", "/ah sell");
        assertTold("alice", "Usage: /ah [sell");
    }
}
