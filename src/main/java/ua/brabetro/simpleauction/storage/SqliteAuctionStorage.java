/*
 * Keeps auction listings and claim-bin entries in in-memory concurrent maps that answer every
 * read, and copies each change to an SQLite database through one background writer thread. init
 * opens the database, creates the schema, reloads ACTIVE listings and all claim entries, and seeds
 * the id counters from the table maxima; only after that does it accept writes. shutdown stops
 * writes, drains the writer and closes the connection. Methods that change state hold the read
 * side of a lifecycle lock so they never overlap init or shutdown, which take the write side;
 * reads scan the maps without locking and filter by expiry against a time the caller passes in.
 */
package ua.brabetro.simpleauction.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import ua.brabetro.simpleauction.model.AuctionModels.AuctionListing;
import ua.brabetro.simpleauction.model.AuctionModels.ClaimBinEntry;
import ua.brabetro.simpleauction.model.AuctionModels.SortMode;

public class SqliteAuctionStorage {
    private final File dbFile;
    private final Logger logger;
    /**
     * Opened in init and set to null in shutdown; every SQL helper does nothing while it is null.
     * It is shared by the thread that runs init and shutdown and by the writer thread.
     */
    private Connection connection;
    /**
     * A single-thread executor runs the queued SQL one task at a time, in the order the tasks were
     * submitted. It is created in init and set to null in shutdown.
     */
    private ExecutorService writer;

    /**
     * Listings treated as ACTIVE, keyed by id. An entry can already be past its expiry until
     * sweepExpiredListings removes it, so each reader also checks expiresMs.
     */
    private final ConcurrentHashMap<Long, AuctionListing> activeListings = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, ClaimBinEntry> claimBinEntries = new ConcurrentHashMap<>();
    /**
     * Ids come from these counters rather than from AUTOINCREMENT, so the cache entry and the
     * queued INSERT use the same id before the row exists.
     */
    private final AtomicLong nextListingId = new AtomicLong(1L);
    private final AtomicLong nextClaimId = new AtomicLong(1L);

    /**
     * Many mutators can hold the read lock at once; init and shutdown take the write lock, so
     * acceptingWrites and writer cannot change while a mutator is running.
     */
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();
    /**
     * False before init and after shutdown; each mutator then returns its no-op value (-1, null or
     * 0) or simply returns.
     */
    private volatile boolean acceptingWrites = false;

    public SqliteAuctionStorage(File dbFile, Logger logger) {
        this.dbFile = dbFile;
        this.logger = logger;
    }

    public void init() throws SQLException {
        lifecycleLock.writeLock().lock();
        try {
            File parent = dbFile.getParentFile();
            // If mkdirs fails, its result is ignored and the getConnection call below fails
            // instead.
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            try {
                // Loading the driver class here turns a missing driver into an SQLException
                // carrying a clear message.
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException ex) {
                throw new SQLException("SQLite JDBC driver missing", ex);
            }

            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // WAL lets reads continue while a write commits, and busy_timeout makes SQLite
                // wait up to 5000 ms for a lock before it reports busy.
                st.execute("PRAGMA journal_mode=WAL;");
                st.execute("PRAGMA synchronous=NORMAL;");
                st.execute("PRAGMA busy_timeout=5000;");
                // status defaults to ACTIVE; this class also writes SOLD, CANCELLED and EXPIRED.
                st.execute("""
                        CREATE TABLE IF NOT EXISTS listings (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            seller_uuid TEXT NOT NULL,
                            seller_name TEXT NOT NULL,
                            price_cents INTEGER NOT NULL,
                            item_blob BLOB NOT NULL,
                            created_ms INTEGER NOT NULL,
                            expires_ms INTEGER NOT NULL,
                            status TEXT NOT NULL DEFAULT 'ACTIVE'
                        );
                        """);
                st.execute("CREATE INDEX IF NOT EXISTS idx_listings_status_exp ON listings(status, expires_ms);");
                st.execute("""
                        CREATE TABLE IF NOT EXISTS claim_bin (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            owner_uuid TEXT NOT NULL,
                            item_blob BLOB NOT NULL,
                            reason TEXT NOT NULL,
                            created_ms INTEGER NOT NULL
                        );
                        """);
                st.execute("CREATE INDEX IF NOT EXISTS idx_claim_owner ON claim_bin(owner_uuid);");
            }

            // Clearing first means a repeated init does not keep entries from an earlier session.
            activeListings.clear();
            claimBinEntries.clear();
            loadAllIntoCache();
            // As a daemon thread the writer does not keep the JVM alive; shutdown is what drains
            // any pending writes.
            writer = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "SimpleAuction-SQLite-Writer");
                t.setDaemon(true);
                return t;
            });
            // Set last, once the cache and the writer exist, so no mutator can queue work before
            // the writer is ready.
            acceptingWrites = true;
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    /**
     * Must run before any write is accepted, so new ids continue after every stored row. The
     * maxima cover rows of every status, so ids of sold, cancelled or expired listings are never
     * reused.
     */
    private void loadAllIntoCache() throws SQLException {
        long maxListing = 0;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM listings;")) {
            // COALESCE returns 0 for an empty table, so the first id is 1; with a maximum of 41
            // the next id is 42.
            if (rs.next()) maxListing = rs.getLong(1);
        }
        nextListingId.set(maxListing + 1);

        long maxClaim = 0;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM claim_bin;")) {
            if (rs.next()) maxClaim = rs.getLong(1);
        }
        nextClaimId.set(maxClaim + 1);

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id, seller_uuid, seller_name, price_cents, item_blob, created_ms, expires_ms FROM listings WHERE status = 'ACTIVE';")) {
            while (rs.next()) {
                // A row whose seller_uuid is not a valid UUID makes UUID.fromString throw
                // IllegalArgumentException; that row is skipped and stays out of the cache but
                // remains in the table.
                try {
                    AuctionListing listing = readListing(rs);
                    activeListings.put(listing.id(), listing);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT id, owner_uuid, item_blob, reason, created_ms FROM claim_bin;")) {
            while (rs.next()) {
                try {
                    // Claim entries are loaded whatever their reason; a malformed owner_uuid skips
                    // the row, as for listings.
                    ClaimBinEntry entry = new ClaimBinEntry(
                            rs.getLong(1),
                            UUID.fromString(rs.getString(2)),
                            rs.getBytes(3),
                            rs.getString(4),
                            rs.getLong(5)
                    );
                    claimBinEntries.put(entry.id(), entry);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }


    /**
     * Returns -1 when writes are not accepted. The listing is visible in the cache at once, and
     * its database row appears later, when the writer thread runs the insert.
     */
    public long createListing(UUID sellerUuid, String sellerName, long priceCents, byte[] itemBytes, long createdMs, long expiresMs) {
        lifecycleLock.readLock().lock();
        try {
            if (!acceptingWrites) return -1L;
            // getAndIncrement is atomic, so concurrent sellers always receive distinct ids.
            long id = nextListingId.getAndIncrement();
            // Cloning stops later changes to the caller's array from altering the stored listing;
            // null becomes an empty array because item_blob is NOT NULL.
            byte[] copy = itemBytes != null ? itemBytes.clone() : new byte[0];
            AuctionListing listing = new AuctionListing(id, sellerUuid, sellerName, priceCents, copy, createdMs, expiresMs);
            activeListings.put(id, listing);
            enqueueWrite(() -> insertListingSql(listing));
            return id;
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * A listing whose expiresMs equals nowMs counts as expired, the same rule every reader here
     * uses.
     */
    public int countActiveListingsForSeller(UUID sellerUuid, long nowMs) {
        int count = 0;
        for (AuctionListing l : activeListings.values()) {
            if (l.sellerUuid().equals(sellerUuid) && l.expiresMs() > nowMs) count++;
        }
        return count;
    }

    public int countAllActiveListings(long nowMs) {
        int count = 0;
        for (AuctionListing l : activeListings.values()) {
            if (l.expiresMs() > nowMs) count++;
        }
        return count;
    }

    /**
     * Counts the entries of all owners together.
     */
    public int countAllClaimBinItems() {
        return claimBinEntries.size();
    }


    /**
     * A negative offset is treated as 0 and a limit below 1 as 1. With 10 listings, offset 8 and
     * limit 5, from is 8 and to is min(10, 13) = 10, so two listings come back.
     */
    public List<AuctionListing> getActiveListings(SortMode sort, long nowMs, int limit, int offset) {
        List<AuctionListing> sorted = getAllActiveListings(sort, nowMs);
        int from = Math.max(0, offset);
        if (from >= sorted.size()) return List.of();
        int to = Math.min(sorted.size(), from + Math.max(1, limit));
        return new ArrayList<>(sorted.subList(from, to));
    }

    public List<AuctionListing> getAllActiveListings(SortMode sort, long nowMs) {
        List<AuctionListing> list = new ArrayList<>();
        for (AuctionListing l : activeListings.values()) {
            if (l.expiresMs() > nowMs) list.add(l);
        }
        // The id tie-breaks keep the order stable between calls, since map iteration order is not
        // fixed. NEWEST orders by newer createdMs, then higher id; PRICE_LOW by cheaper price,
        // then lower id; PRICE_HIGH by dearer price, then higher id. A null sort makes the switch
        // throw NullPointerException.
        Comparator<AuctionListing> cmp = switch (sort) {
            case NEWEST -> Comparator.comparingLong(AuctionListing::createdMs)
                    .reversed().thenComparing(Comparator.comparingLong(AuctionListing::id).reversed());
            case PRICE_LOW -> Comparator.comparingLong(AuctionListing::priceCents)
                    .thenComparingLong(AuctionListing::id);
            case PRICE_HIGH -> Comparator.comparingLong(AuctionListing::priceCents)
                    .reversed().thenComparing(Comparator.comparingLong(AuctionListing::id).reversed());
        };
        list.sort(cmp);
        return list;
    }

    public List<AuctionListing> getSellerActiveListings(UUID sellerUuid, long nowMs) {
        List<AuctionListing> out = new ArrayList<>();
        for (AuctionListing l : activeListings.values()) {
            if (l.sellerUuid().equals(sellerUuid) && l.expiresMs() > nowMs) out.add(l);
        }
        // Newest first by createdMs only; listings created in the same millisecond have no fixed
        // order.
        out.sort(Comparator.comparingLong(AuctionListing::createdMs).reversed());
        return out;
    }

    public AuctionListing getActiveListingById(long id, long nowMs) {
        AuctionListing l = activeListings.get(id);
        // Returns null both for an unknown id and for a listing that has expired but has not been
        // swept yet.
        return (l != null && l.expiresMs() > nowMs) ? l : null;
    }

    /**
     * Returns null when writes are off, or when the listing is missing, expired or already taken;
     * otherwise it removes the listing and queues its SOLD status. Pass the result to
     * rollbackListingToActive to undo the claim.
     */
    public AuctionListing claimListingForPurchase(long id, long nowMs) {
        lifecycleLock.readLock().lock();
        try {
            if (!acceptingWrites) return null;
            AuctionListing existing = activeListings.get(id);
            if (existing == null || existing.expiresMs() <= nowMs) return null;
            // The conditional remove succeeds only while the id still maps to this same object, so
            // of two buyers racing for one listing only one gets it.
            if (!activeListings.remove(id, existing)) return null;
            enqueueWrite(() -> updateListingStatusSql(id, "SOLD"));
            return existing;
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Puts a claimed listing back and queues its ACTIVE status. Expiry is not checked, so a
     * listing restored after its expiry is moved out by the next sweep.
     */
    public void rollbackListingToActive(AuctionListing listing) {
        if (listing == null) return;
        lifecycleLock.readLock().lock();
        try {
            if (!acceptingWrites) return;
            // putIfAbsent leaves alone any listing already stored under this id.
            activeListings.putIfAbsent(listing.id(), listing);
            enqueueWrite(() -> updateListingStatusSql(listing.id(), "ACTIVE"));
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * An admin can cancel any listing, anyone else only their own. Expiry is not checked, so a
     * listing that has expired but has not been swept can still be cancelled.
     */
    public AuctionListing cancelListingAtomically(long id, UUID requesterUuid, boolean isAdmin) {
        lifecycleLock.readLock().lock();
        try {
            if (!acceptingWrites) return null;
            AuctionListing existing = activeListings.get(id);
            if (existing == null) return null;
            if (!isAdmin && !existing.sellerUuid().equals(requesterUuid)) return null;
            if (!activeListings.remove(id, existing)) return null;
            enqueueWrite(() -> updateListingStatusSql(id, "CANCELLED"));
            return existing;
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Moves each listing with expiresMs <= nowMs into the claim bin under the seller, with reason
     * EXPIRED and createdMs = nowMs, and returns how many it moved. With listings expiring at 100,
     * 200 and 300 and nowMs 200, two are moved.
     */
    public int sweepExpiredListings(long nowMs) {
        lifecycleLock.readLock().lock();
        try {
            if (!acceptingWrites) return 0;
            int moved = 0;
            // Iterating over a snapshot gives a fixed set to test while entries are being removed
            // from the live map.
            for (AuctionListing l : new ArrayList<>(activeListings.values())) {
                if (l.expiresMs() <= nowMs) {
                    // A listing already claimed or cancelled by another thread fails this remove
                    // and is neither moved nor counted.
                    if (activeListings.remove(l.id(), l)) {
                        long claimId = nextClaimId.getAndIncrement();
                        ClaimBinEntry entry = new ClaimBinEntry(claimId, l.sellerUuid(), l.itemBytes(), "EXPIRED", nowMs);
                        claimBinEntries.put(claimId, entry);
                        // The status update and the claim insert are queued as one task, so
                        // expireListingSql commits them together.
                        enqueueWrite(() -> expireListingSql(l.id(), entry));
                        moved++;
                    }
                }
            }
            return moved;
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Quietly does nothing when writes are off; null item bytes are stored as an empty array, as
     * in createListing.
     */
    public void addToClaimBin(UUID ownerUuid, byte[] itemBytes, String reason, long nowMs) {
        lifecycleLock.readLock().lock();
        try {
            if (!acceptingWrites) return;
            long claimId = nextClaimId.getAndIncrement();
            byte[] copy = itemBytes != null ? itemBytes.clone() : new byte[0];
            ClaimBinEntry entry = new ClaimBinEntry(claimId, ownerUuid, copy, reason, nowMs);
            claimBinEntries.put(claimId, entry);
            enqueueWrite(() -> insertClaimBinSql(entry));
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    public int countClaimBinForOwner(UUID ownerUuid) {
        int count = 0;
        for (ClaimBinEntry e : claimBinEntries.values()) {
            if (e.ownerUuid().equals(ownerUuid)) count++;
        }
        return count;
    }

    public List<ClaimBinEntry> getClaimBin(UUID ownerUuid) {
        // Returns the first page of 45 entries.
        return getClaimBin(ownerUuid, 45, 0);
    }

    /**
     * Entries are sorted newest first, with higher ids first on ties; paging follows the same
     * rules as getActiveListings.
     */
    public List<ClaimBinEntry> getClaimBin(UUID ownerUuid, int limit, int offset) {
        List<ClaimBinEntry> mine = new ArrayList<>();
        for (ClaimBinEntry e : claimBinEntries.values()) {
            if (e.ownerUuid().equals(ownerUuid)) mine.add(e);
        }
        mine.sort(Comparator.comparingLong(ClaimBinEntry::createdMs).reversed()
                .thenComparing(Comparator.comparingLong(ClaimBinEntry::id).reversed()));
        int from = Math.max(0, offset);
        if (from >= mine.size()) return List.of();
        int to = Math.min(mine.size(), from + Math.max(1, limit));
        return new ArrayList<>(mine.subList(from, to));
    }

    /**
     * Only the owner can take an entry. The conditional remove makes sure only one of several
     * concurrent takers receives it; the others get null.
     */
    public ClaimBinEntry takeClaimBinItemAtomically(long entryId, UUID ownerUuid) {
        lifecycleLock.readLock().lock();
        try {
            if (!acceptingWrites) return null;
            ClaimBinEntry entry = claimBinEntries.get(entryId);
            if (entry == null || !entry.ownerUuid().equals(ownerUuid)) return null;
            if (!claimBinEntries.remove(entryId, entry)) return null;
            enqueueWrite(() -> deleteClaimBinSql(entryId, ownerUuid));
            return entry;
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    // Database writes run asynchronously on the single writer thread; dropped once the writer is shut down.
    private void enqueueWrite(Runnable task) {
        // Skipping a shut-down executor avoids the RejectedExecutionException that execute would
        // throw; in that case the change exists only in memory.
        ExecutorService exec = writer;
        if (exec == null || exec.isShutdown()) return;
        exec.execute(task);
    }

    /**
     * Runs on the writer thread. A failure is only logged, and the cached listing stays, so memory
     * and database differ until the next init reloads from the table.
     */
    private void insertListingSql(AuctionListing listing) {
        if (connection == null) return;
        String sql = """
                INSERT INTO listings (id, seller_uuid, seller_name, price_cents, item_blob, created_ms, expires_ms, status)
                VALUES (?, ?, ?, ?, ?, ?, ?, 'ACTIVE');
                """;
        // Because the writer runs tasks in order, any status update queued after this listing was
        // created runs after this insert.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, listing.id());
            ps.setString(2, listing.sellerUuid().toString());
            ps.setString(3, listing.sellerName());
            ps.setLong(4, listing.priceCents());
            ps.setBytes(5, listing.itemBytes());
            ps.setLong(6, listing.createdMs());
            ps.setLong(7, listing.expiresMs());
            ps.executeUpdate();
        } catch (SQLException ex) {
            logger.severe("Failed to insert auction listing #" + listing.id() + ": " + ex.getMessage());
        }
    }

    private void updateListingStatusSql(long id, String status) {
        if (connection == null) return;
        try (PreparedStatement ps = connection.prepareStatement("UPDATE listings SET status = ? WHERE id = ?;")) {
            ps.setString(1, status);
            ps.setLong(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            logger.severe("Failed to update listing #" + id + " status to " + status + ": " + ex.getMessage());
        }
    }

    private void expireListingSql(long listingId, ClaimBinEntry entry) {
        if (connection == null) return;
        try {
            // Both statements commit together or are rolled back together, so a listing never
            // reaches EXPIRED without its claim row being written.
            connection.setAutoCommit(false);
            try (PreparedStatement upd = connection.prepareStatement(
                    "UPDATE listings SET status = 'EXPIRED' WHERE id = ?;")) {
                upd.setLong(1, listingId);
                upd.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT INTO claim_bin (id, owner_uuid, item_blob, reason, created_ms) VALUES (?, ?, ?, ?, ?);")) {
                ins.setLong(1, entry.id());
                ins.setString(2, entry.ownerUuid().toString());
                ins.setBytes(3, entry.itemBytes());
                ins.setString(4, entry.reason());
                ins.setLong(5, entry.createdMs());
                ins.executeUpdate();
            }
            connection.commit();
        } catch (SQLException ex) {
            try {
                // A failed rollback is ignored so that the original error is still logged.
                connection.rollback();
            } catch (SQLException ignored) {
            }
            logger.severe("Failed to expire listing #" + listingId + ": " + ex.getMessage());
        } finally {
            try {
                // Restoring auto-commit lets the single-statement helpers that run later commit
                // right away.
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    private void insertClaimBinSql(ClaimBinEntry entry) {
        if (connection == null) return;
        String sql = "INSERT INTO claim_bin (id, owner_uuid, item_blob, reason, created_ms) VALUES (?, ?, ?, ?, ?);";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, entry.id());
            ps.setString(2, entry.ownerUuid().toString());
            ps.setBytes(3, entry.itemBytes());
            ps.setString(4, entry.reason());
            ps.setLong(5, entry.createdMs());
            ps.executeUpdate();
        } catch (SQLException ex) {
            logger.severe("Failed to insert into claim_bin: " + ex.getMessage());
        }
    }

    private void deleteClaimBinSql(long entryId, UUID ownerUuid) {
        if (connection == null) return;
        // Matching on owner as well as id means the row is deleted only if it still belongs to
        // that owner.
        try (PreparedStatement del = connection.prepareStatement("DELETE FROM claim_bin WHERE id = ? AND owner_uuid = ?;")) {
            del.setLong(1, entryId);
            del.setString(2, ownerUuid.toString());
            del.executeUpdate();
        } catch (SQLException ex) {
            logger.severe("Failed to delete claim_bin item #" + entryId + ": " + ex.getMessage());
        }
    }

    private static AuctionListing readListing(ResultSet rs) throws SQLException {
        // Column positions must match the SELECT in loadAllIntoCache: id, seller_uuid,
        // seller_name, price_cents, item_blob, created_ms, expires_ms.
        return new AuctionListing(
                rs.getLong(1),
                UUID.fromString(rs.getString(2)),
                rs.getString(3),
                rs.getLong(4),
                rs.getBytes(5),
                rs.getLong(6),
                rs.getLong(7)
        );
    }

    /**
     * Taking the write lock waits for running mutators to finish, and clearing the flag turns any
     * later mutators into no-ops. Calling shutdown again is harmless because writer and connection
     * are checked for null.
     */
    public void shutdown() {
        lifecycleLock.writeLock().lock();
        try {
            acceptingWrites = false;
            if (writer != null) {
                // shutdown lets the tasks already queued run, and awaitTermination waits up to 15
                // seconds for them.
                writer.shutdown();
                try {
                    if (!writer.awaitTermination(15, TimeUnit.SECONDS)) {
                        logger.warning("Timed out waiting for SimpleAuction SQLite writer to drain.");
                        // Writes still queued at this point are dropped, so their changes never
                        // reach the database.
                        writer.shutdownNow();
                    }
                } catch (InterruptedException ex) {
                    // Re-setting the interrupt flag keeps the interruption visible to the caller.
                    Thread.currentThread().interrupt();
                    writer.shutdownNow();
                }
                writer = null;
            }
            if (connection != null) {
                try (Statement st = connection.createStatement()) {
                    // TRUNCATE copies the WAL into the main database file and empties the WAL; a
                    // failure here does not stop the close.
                    st.execute("PRAGMA wal_checkpoint(TRUNCATE);");
                } catch (SQLException ignored) {
                }
                try {
                    connection.close();
                } catch (SQLException ex) {
                    logger.warning("Error closing auction.db: " + ex.getMessage());
                }
                connection = null;
            }
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }
}
