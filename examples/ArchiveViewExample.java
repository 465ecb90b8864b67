import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.archive.util.MSPSDArchiveWOUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;

/**
 * The archived-request view asks the archive util of conf/util-classes.conf (SD_ARCHIVEWO_Util:
 * MSPSDArchiveWOUtil) for an archived request's details and reads its worklogs with the contract
 * and billing columns the MSP util joins in.
 * Run from server/bin: java -cp ... -Dserver.home=.. ArchiveViewExample <archived request>
 */
public class ArchiveViewExample {
    public static void main(String[] args) throws Exception {
        Long woId = Long.valueOf(args[0]);
        SDArchiveWOUtil util = SDArchiveWOUtil.getInstance();
        System.out.println("util: " + util.getClass().getName());
        System.out.println("details: " + util.getArchivedRequestDetails(woId));
        com.adventnet.ds.query.SelectQueryImpl worklogs = util.getArchivedWorklogQuery(woId);
        if (util instanceof MSPSDArchiveWOUtil) {
            worklogs = ((MSPSDArchiveWOUtil) util).addMSPWLContractJoin(worklogs);
        }
        System.out.println("worklogs: " + DataAccess.get(worklogs));
    }
}
