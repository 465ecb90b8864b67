import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MSPCacheRepositoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Does the part of the platform's pages and support tools for the cache repository that
 * conf/persistence.conf names: a page of one account caches a value read from the given tables
 * under a key (with the key monitored), each account reads the key back, another key is kept
 * out of the cache, and the TableDetails are read through the cache.
 * Run from server/bin: java -cp ... -Dserver.home=.. CacheRepositoryExample <page class> <key> <tables,...> <account> <other account>
 */
public class CacheRepositoryExample {
    public static void main(String[] args) throws Exception {
        CacheRepository repository = CacheManager.getCacheRepository();
        MSPCacheRepositoryImpl msp = (MSPCacheRepositoryImpl) repository;
        System.out.println("repository: " + repository.getClass().getName());
        List<String> tables = new ArrayList<>(Arrays.asList(args[2].split(",")));
        HashMap<String, Object> context = new HashMap<>();
        context.put("10", args[0]);
        context.put("1", args[3]);
        MSPThreadLocal.set(context);
        System.out.println("monitor " + args[1] + ": " + msp.addCacheToMonitor(args[1]));
        HashMap<String, Object> value = new HashMap<>();
        value.put("account", args[3]);
        repository.addToCache(args[1], value, tables);
        System.out.println("account " + args[3] + " reads: " + repository.getFromCache(args[1], tables, true));
        context.put("1", args[4]);
        System.out.println("account " + args[4] + " reads: " + repository.getFromCache(args[1], tables, true));
        System.out.println("SupportToolKey kept out of the cache: " + msp.addNonCachedTableKeys("SupportToolKey"));
        repository.addToCache("SupportToolKey", value, null);
        System.out.println("SupportToolKey reads: " + repository.getFromCache("SupportToolKey", null, true));
        DataObject tableDetails = msp.getTableDetailsDO();
        System.out.println("TableDetails cached: " + (msp.getFromCache("TableDetailsDO") == tableDetails));
    }
}
