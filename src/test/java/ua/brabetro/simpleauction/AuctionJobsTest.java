/*
 * One test for each job of the plug-in, run through the plug-in as the stand-in server loads it.
 */
package ua.brabetro.simpleauction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/**
 * Each test gets a fresh temporary work folder and a freshly started server from PluginTestBase,
 * so listing ids start again at 1 and no database or balances carry over between tests.
 */
class AuctionJobsTest extends PluginTestBase {

    @Test
    void startSavesTheConfigOpensTheDatabaseAndARestartKeepsTheData() throws Exception {
        Path data = workDir.resolve("plugins/SimpleAuction");
        assertTrue(Files.isRegularFile(data.resolve("config.yml")));
        assertTrue(Files.isRegularFile(data.resolve("auction.db")));
        joinAll(100, "alice", "admin");
        server.player("admin").addPermission("simpleauction.admin");
        sell("alice", Material.DIAMOND, 3, "10");
        sell("alice", Material.EMERALD, 2, "20");
        // Listing ids count up from 1 in the order of sale, so 2 is the emerald; an admin's cancel
        // sends it to alice's claim bin rather than back to her.
        run("admin", "/ah cancel 2");

        // Stopping runs onDisable; the SQLite -wal file is gone only once the database has been
        // closed cleanly.
        server.stop();
        assertFalse(Files.exists(data.resolve("auction.db-wal")), "onDisable closes the database");
        // start() builds a new server on the same work folder, so the plugin reopens the old
        // auction.db, but players have to join again.
        start();
        server.join("alice");
        assertEquals("1", placeholder("alice", "my_listings"));
        run("alice", "/ah claim");
        assertTrue(slotText("alice", 0).startsWith("EMERALD"), slotText("alice", 0));
    }

    @Test
    void sellTakesTheListingTaxAndListsTheHeldItem() {
        joinAll(10, "alice", "bob");
        // The $0.25 is a 2% listing tax on $12.50, so alice keeps 10 − 0.25 = 9.75.
        sell("alice", Material.DIAMOND, 3, "12.50");
        assertTold("alice", "Listed 3x DIAMOND for $12.50 (tax paid: $0.25).");
        assertEquals(9.75, server.balance("alice"), 1e-9);
        assertTrue(server.player("alice").getInventory().getItemInMainHand().getType().isAir());
        run("bob", "/ah");
        assertTrue(slotText("bob", 0).startsWith("DIAMOND | "), slotText("bob", 0));
    }

    @Test
    void marketPagesAndSortsListingsAndCancelsEveryClickAndDrag() {
        joinAll(1000, "s1", "s2", "s3", "bob");
        // Prices 1 to 46, twenty a seller under the mvp limit.
        for (int i = 1; i <= 46; i++) {
            // Prices 1–20 go to s1, 21–40 to s2 and 41–46 to s3, since (i − 1) / 20 is 0, 1 or 2.
            String seller = "s" + (1 + (i - 1) / 20);
            server.player(seller).addPermission("simpleauction.limit.mvp");
            sell(seller, Material.DIRT, 1, String.valueOf(i));
        }
        run("bob", "/ah");
        // 46 listings at 45 a page make two pages, with one listing on the second.
        assertEquals("Auction House (1/2)", title("bob"));
        assertEquals(45, itemsShown("bob"));
        String newest = slotText("bob", 0);
        // The newest listing is the $46 one; the remaining time may show as 48h 0m or 47h 59m
        // depending on how the minute rounds.
        assertTrue(newest.matches(".*Seller: s3 \\| Price: \\$46\\.00 \\| Expires in: (47h 59m|48h 0m) .*"), newest);
        // In the market, slot 53 is the next page, 45 the previous page and 49 the sort button,
        // which cycles Newest, Lowest and Highest.
        click("bob", 53);
        assertEquals("Auction House (2/2)", title("bob"));
        assertEquals(1, itemsShown("bob"));
        click("bob", 45);
        click("bob", 49);
        assertEquals("Auction House (1/2)", title("bob"));
        assertTrue(slotText("bob", 49).contains("Sort: Lowest Price"));
        assertTrue(slotText("bob", 0).contains("Price: $1.00 |"), slotText("bob", 0));
        click("bob", 49);
        assertTrue(slotText("bob", 49).contains("Sort: Highest Price"));
        assertTrue(slotText("bob", 0).contains("Price: $46.00 |"), slotText("bob", 0));
        click("bob", 49);
        assertTrue(slotText("bob", 49).contains("Sort: Newest First"));
        // Clicks in the player's own inventory or outside the window, and drags, are cancelled too.
        assertTrue(server.click("bob", 60));
        assertTrue(server.click("bob", -999));
        assertTrue(server.drag("bob", Set.of(0, 60)));
    }

    @Test
    void searchMatchesSellerMaterialOrCustomNameAndKeepsTheFilter() {
        joinAll(100, "alice", "bob", "carol");
        // A named diamond, so the search can also match a custom name.
        server.give("alice", Material.DIAMOND, 1, "Shiny Rock");
        run("alice", "/ah sell 5");
        sell("bob", Material.ENDER_PEARL, 4, "6");
        sell("carol", Material.EMERALD, 2, "7");
        // Matching ignores case, and a space counts the same as an underscore in a material name.
        for (String[] query : new String[][] {{"ender pearl", "ENDER_PEARL"}, {"ender_PE", "ENDER_PEARL"},
                {"SHINY", "DIAMOND"}, {"BoB", "ENDER_PEARL"}}) {
            run("carol", "/ah search " + query[0]);
            assertEquals("Auction House (1/1) [" + query[0] + "]", title("carol"));
            assertEquals(1, itemsShown("carol"), query[0]);
            assertTrue(slotText("carol", 0).startsWith(query[1]), query[0]);
        }
        // Changing the sort keeps the search filter, while slot 50 clears it and shows all three
        // listings again.
        click("carol", 49);
        assertEquals("Auction House (1/1) [BoB]", title("carol"));
        click("carol", 50);
        assertEquals("Auction House (1/1)", title("carol"));
        assertEquals(3, itemsShown("carol"));
        // This drops earlier output, so the next assertTold sees only the usage message.
        printed();
        run("carol", "/ah search");
        assertTold("carol", "Usage: /ah [sell <price> | search <words> | listings | claim | cancel <id>]");
    }

    @Test
    void buyPaysThePriceAndTheSellerGetsItLessTheSalesTax() {
        joinAll(100, "alice", "bob");
        // The listing tax on $20 is $0.40.
        sell("alice", Material.DIAMOND, 3, "20");
        run("bob", "/ah");
        click("bob", 0);
        assertEquals("Confirm Purchase", title("bob"));
        printed();
        // Slot 11 of the confirm screen buys.
        click("bob", 11);
        String said = printed();
        assertTrue(said.contains("[bob] You bought 3x DIAMOND for $20.00."), said);
        // alice receives $20 less a 5% sales tax of $1.00.
        assertTrue(said.contains("[alice] bob bought your 3x DIAMOND; you received $19.00."), said);
        assertEquals(80.0, server.balance("bob"), 1e-9);
        // 100 − 0.40 listing tax + 19.00 from the sale = 118.60.
        assertEquals(100 - 0.40 + 19.00, server.balance("alice"), 1e-9);
        assertEquals(3, countInInventory("bob", Material.DIAMOND));
        // After the purchase bob is back in the market, which is now empty.
        assertEquals("Auction House (1/1)", title("bob"));
        assertEquals(0, itemsShown("bob"));
    }

    @Test
    void myListingsCancelsAListingAndGivesTheItemBack() {
        joinAll(100, "alice");
        sell("alice", Material.DIAMOND, 3, "5");
        run("alice", "/ah");
        // Slot 47 of the market opens the player's own listings.
        click("alice", 47);
        assertEquals("Your Listings", title("alice"));
        assertTrue(slotText("alice", 0).endsWith("Click to cancel & reclaim"), slotText("alice", 0));
        printed();
        // The diamonds fit in alice's inventory, so they go straight back to her.
        click("alice", 0);
        assertTold("alice", "Listing cancelled; the item was returned to you.");
        assertEquals(3, countInInventory("alice", Material.DIAMOND));
        assertEquals(0, itemsShown("alice"));
        click("alice", 49);
        assertEquals("Auction House (1/1)", title("alice"));
    }

    @Test
    void claimBinPagesEntriesWithTheirReasonAndClaimsIntoTheInventory() {
        joinAll(1000, "alice", "admin");
        server.player("admin").addPermission("simpleauction.admin");
        // Each listing is cancelled as soon as it is made, so its id is also the loop count and
        // alice never has more than one active listing.
        for (int id = 1; id <= 46; id++) {
            sell("alice", Material.DIRT, 1, "1");
            run("admin", "/ah cancel " + id);
        }
        run("alice", "/ah");
        // Slot 51 of the market opens the claim bin.
        click("alice", 51);
        assertEquals("Claim Bin (1/2)", title("alice"));
        assertEquals(45, itemsShown("alice"));
        assertTrue(slotText("alice", 0).contains("Reason: ADMIN_CANCELLED"), slotText("alice", 0));
        // Page 2 holds the 46th entry.
        click("alice", 53);
        assertEquals("Claim Bin (2/2)", title("alice"));
        printed();
        click("alice", 0);
        assertTold("alice", "Claimed 1x DIRT.");
        assertEquals(1, countInInventory("alice", Material.DIRT));
        // With 45 entries left the bin fits on one page, and here the title shows no page count.
        assertEquals("Claim Bin", title("alice"));
        server.fill("alice", Material.STONE);
        // A full inventory refuses the claim, and the entry stays in the bin, which still shows
        // 45.
        click("alice", 0);
        assertTold("alice", "Your inventory is full.");
        assertEquals(45, itemsShown("alice"));
        click("alice", 49);
        assertEquals("Auction House (1/1)", title("alice"));
    }

    @Test
    void anExpiredListingLeavesTheMarketForTheSellersClaimBin() throws Exception {
        // 0.0005 hours is 1,800 ms, so the two-second sleep below takes the listing past its end.
        restartWithSetting("listing-duration-hours: 48", "listing-duration-hours: 0.0005");
        joinAll(100, "alice", "bob");
        sell("alice", Material.DIAMOND, 3, "5");
        run("bob", "/ah");
        assertEquals(1, itemsShown("bob"));
        Thread.sleep(2000);
        printed();
        // The expired listing is refused before any sweep has run and is left out of the refreshed
        // market.
        click("bob", 0);
        assertTold("bob", "That listing is no longer available.");
        assertEquals(0, itemsShown("bob"));
        assertEquals("0", placeholder("alice", "claim_bin"));
        // 1,200 ticks is one sweep period, and only the sweep moves the listing into the claim
        // bin.
        server.tick(20 * 60);
        assertEquals("1", placeholder("alice", "claim_bin"));
        run("alice", "/ah claim");
        assertTrue(slotText("alice", 0).contains("Reason: EXPIRED"), slotText("alice", 0));
    }

    @Test
    void cancelByIdIsForTheSellerOrAnAdmin() {
        joinAll(100, "alice", "bob", "admin");
        server.player("admin").addPermission("simpleauction.admin");
        sell("alice", Material.DIAMOND, 3, "5");
        sell("alice", Material.EMERALD, 2, "5");
        printed();
        // A stranger's cancel gets the same reply as a listing that does not exist.
        run("bob", "/ah cancel 1");
        assertTold("bob", "That listing is no longer available.");
        // "one" is not a whole number, so the command falls back to its usage message.
        run("bob", "/ah cancel one");
        assertTold("bob", "Usage: /ah");
        run("admin", "/ah cancel 1");
        assertTold("admin", "Listing cancelled; the item went to alice's claim bin.");
        assertEquals("1", placeholder("alice", "claim_bin"));
        // When the seller cancels, the item returns to their inventory; an admin's cancel sends it
        // to the claim bin.
        run("alice", "/ah cancel 2");
        assertTold("alice", "Listing cancelled; the item was returned to you.");
        assertEquals(2, countInInventory("alice", Material.EMERALD));
        // active counts every active listing on the market, not only alice's, and both of hers are
        // gone now.
        assertEquals("0", placeholder("alice", "active"));
    }

    @Test
    void placeholdersGiveTheCountsAndLeaveUnknownKeysAlone() {
        joinAll(100, "alice", "bob");
        sell("alice", Material.DIAMOND, 1, "5");
        sell("alice", Material.EMERALD, 1, "5");
        sell("bob", Material.DIRT, 1, "5");
        // A cancelled item that does not fit goes to the claim bin.
        server.fill("alice", Material.STONE);
        run("alice", "/ah cancel 2");
        // active is 2 (one from alice, one from bob), mine is alice's 1 and bin is the emerald; an
        // unknown key stays as it was written.
        assertEquals("active=2 mine=1 bin=1 other=%simpleauction_nope%", server.papi("alice",
                "active=%simpleauction_active% mine=%simpleauction_my_listings% bin=%simpleauction_claim_bin% other=%simpleauction_nope%"));
    }

    @Test
    void theEconomyProviderIsPickedUpAsItIsUnregisteredAndRegistered() {
        joinAll(100, "alice");
        // economy(false) unregisters the economy provider; it is looked up again on the next sale.
        server.economy(false);
        sell("alice", Material.DIAMOND, 1, "5");
        assertTold("alice", "The economy is unavailable right now.");
        server.economy(true);
        // The refused sale left the diamond in alice's hand, so no new item has to be given.
        run("alice", "/ah sell 5");
        assertTold("alice", "Listed 1x DIAMOND for $5.00 (tax paid: $0.10).");
        assertEquals(99.90, server.balance("alice"), 1e-9);
    }
}
