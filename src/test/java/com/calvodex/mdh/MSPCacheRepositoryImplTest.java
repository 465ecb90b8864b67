/*
 * Tests the cache repository that the CacheManager builds from a throwaway server home.
 * `makeRepository` copies the real `persistence.conf` into that home, writes the three key-list
 * files and one account-scoping rule, and points `server.home` at it. It then resets the
 * CacheManager and keeps the repository it returns. Every test shares that single instance, so
 * each test uses keys no other test touches. Each test first sets or clears the `MSPThreadLocal`
 * context that the repository reads for page class and account.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cache repository that conf/persistence.conf names, as the CacheManager makes it, over a server home with key lists and one account-scoping rule. */
class MSPCacheRepositoryImplTest {
    @TempDir
    static Path home;
    /**
     * Holds the real `server.home` so that `restore` can put it back; it also locates the
     * `persistence.conf` that is copied.
     */
    static String savedHome;
    static MSPCacheRepositoryImpl repository;

    @BeforeAll
    static void makeRepository() throws Exception {
        // Must be read before the property is overwritten, or the copy below would look in the
        // empty temporary home.
        savedHome = System.getProperty("server.home");
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(Path.of(savedHome, "conf", "persistence.conf"), conf.resolve("persistence.conf"));
        // Each file holds one entry per line. In the tests below, `Temp_` acts as a prefix
        // (`Temp_42` is skipped) and `Skip1` acts as an exact key.
        Files.writeString(conf.resolve("AccountBasedDynamicCacheKeys.txt"), "Report_\n");
        Files.writeString(conf.resolve("NonCachedTableKeys.txt"), "Skip1\n");
        Files.writeString(conf.resolve("NonCachedDynamicKeys.txt"), "Temp_\n");
        // The `|`-separated rule has the page class, the tables that scope a key per account, and
        // a table whose presence stops the rule matching. A key added on `ListPage` with `Secret`
        // among its tables stays shared.
        Files.writeString(conf.resolve("account-scoping.conf"), "ListPage|WorkOrder,WorkOrderAccountMapping|Secret\n");
        // The property is set before `reset` so that the CacheManager rebuilds its repository from
        // the temporary conf directory.
        System.setProperty("server.home", home.toString());
        CacheManager.reset();
        // The cast holds only while `persistence.conf` names `MSPCacheRepositoryImpl`.
        repository = (MSPCacheRepositoryImpl) CacheManager.getCacheRepository();
    }

    @AfterAll
    static void restore() {
        // Restores the real home and resets again, so later test classes get a repository built
        // from the real conf. Clearing the thread-local keeps this context off other tests run on
        // the same thread.
        System.setProperty("server.home", savedHome);
        CacheManager.reset();
        MSPThreadLocal.set(null);
    }

    /**
     * Replaces the whole thread-local context: key `"10"` carries the page class and key `"1"` the
     * account, as the parameters show.
     */
    static void page(String pageClass, String account) {
        HashMap context = new HashMap();
        context.put("10", pageClass);
        context.put("1", account);
        MSPThreadLocal.set(context);
    }

    /**
     * Copies into an `ArrayList` because `List.of` is immutable, and the repository's methods take
     * a raw `List`.
     */
    static List tables(String... names) {
        return new ArrayList(List.of(names));
    }

    @Test
    void aKeyOfAnAccountScopedPageIsKeptPerAccount() {
        page("ListPage", "5");
        repository.addToCache("Report_12", "five", tables("WorkOrder", "WorkOrderAccountMapping"));
        assertEquals("five", repository.getFromCache("Report_12", tables("WorkOrder", "WorkOrderAccountMapping"), true));
        // An uncloned read with no tables still finds the entry, because the context is still
        // account 5.
        assertEquals("five", repository.getFromCache("Report_12", null, false));
        page("ListPage", "6");
        // The same key and tables under account 6 find nothing, so the entry stored above belongs
        // to account 5 only.
        assertNull(repository.getFromCache("Report_12", tables("WorkOrder", "WorkOrderAccountMapping"), true));
    }

    @Test
    void withoutAMatchingRuleTheKeyIsShared() {
        page("ListPage", "5");
        repository.addToCache("Report_13", "shared", tables("WorkOrder", "WorkOrderAccountMapping", "Secret"));
        page("OtherPage", "5");
        // `OtherPage` has no rule, so this key is shared even though its tables match the rule.
        repository.addToCache("Report_14", "shared too", tables("WorkOrder", "WorkOrderAccountMapping"));
        page("ListPage", "6");
        assertEquals("shared", repository.getFromCache("Report_13", tables("WorkOrder", "WorkOrderAccountMapping", "Secret"), true));
        page("OtherPage", "7");
        assertEquals("shared too", repository.getFromCache("Report_14", tables("WorkOrder", "WorkOrderAccountMapping"), true));
    }

    @Test
    void clonedReadsCopyMapsDeeplyAndListsOneLevel() {
        // With no context there is no page or account, so keys are not scoped.
        MSPThreadLocal.set(null);
        HashMap inner = new HashMap(java.util.Map.of("a", 1));
        ArrayList list = new ArrayList(List.of(new StringBuilder("x")));
        HashMap value = new HashMap(java.util.Map.of("inner", inner, "list", list));
        repository.addToCache("Plain", value, null);
        // `true` asks for a copy: the outer and inner maps are new objects, the list is new, but
        // its `StringBuilder` element is the same object.
        HashMap read = (HashMap) repository.getFromCache("Plain", null, true);
        assertEquals(value, read);
        assertNotSame(value, read);
        assertNotSame(inner, read.get("inner"));
        assertNotSame(list, read.get("list"));
        assertSame(list.get(0), ((List) read.get("list")).get(0));
        // `false` returns the very object that was stored.
        assertSame(value, repository.getFromCache("Plain", null, false));
    }

    @Test
    void nonCachedKeysAreNeverStored() {
        MSPThreadLocal.set(null);
        repository.addToCache("Skip1", "x", null);
        repository.addToCache("Temp_42", "x", null);
        assertNull(repository.getFromCache("Skip1", null, false));
        assertNull(repository.getFromCache("Temp_42", null, false));
        // Returns `true` for a new prefix, and the prefix governs adds made afterwards.
        assertTrue(repository.addNonCachedDynamicKeys("Other_"));
        repository.addToCache("Other_9", "x", null);
        assertNull(repository.getFromCache("Other_9", null, false));
        repository.addToCache("Later", "x", null);
        // Registering a key that is already stored hides its entry. A second registration returns
        // `false`.
        assertTrue(repository.addNonCachedTableKeys("Later"));
        assertFalse(repository.addNonCachedTableKeys("Later"));
        assertNull(repository.getFromCache("Later", null, false));
    }

    @Test
    void addsOfAMonitoredKeyAreLoggedWithTheirStack() {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // Collects the first parameter of each record from the monitor logger.
                logged.add(String.valueOf(record.getParameters()[0]));
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The handler goes on a global logger by name, so the `finally` block removes it to keep
        // it from seeing other tests' logging.
        Logger.getLogger("com.calvodex.mdh.CacheMonitor").addHandler(handler);
        try {
            assertTrue(repository.addCacheToMonitor("Watched"));
            assertFalse(repository.addCacheToMonitor("Watched"));
            repository.addToCache("Unwatched", "x", null);
            assertTrue(logged.isEmpty());
            repository.addToCache("Watched", "x", null);
            // One add of the watched key produces three records, each carrying the key as its
            // first parameter.
            assertEquals(List.of("Watched", "Watched", "Watched"), logged);
        } finally {
            Logger.getLogger("com.calvodex.mdh.CacheMonitor").removeHandler(handler);
        }
    }

    @Test
    void tableDetailsAreReadOnceThroughTheCache() throws Exception {
        MSPThreadLocal.set(null);
        // Both calls return one instance, so the second read is served from the cache.
        assertSame(repository.getTableDetailsDO(), repository.getTableDetailsDO());
    }
}
