import cb.jdynamite.JDynamiTe;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.contract.util.ContractNotification;
import com.adventnet.servicedesk.software.util.LicenseExpiryNotification;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;

/**
 * Does the part of the platform's scheduled expiry mails that calls the MSP classes: the
 * maintenance-contract notification reads its contract through the class conf/util-classes.conf
 * names under CONTRACT_NOTIFICATION (MSPContractNotification: the contract with its account), and
 * the software licence-expiry mail fills its template through LICENSE_EXPIRY_NOTIFICATION
 * (MSPLicenseExpiryNotification: the agreement's account and the MSP organization).
 * Run from server/bin: java -cp ... -Dserver.home=.. ExpiryNotificationExample <contractId> <agreementId>
 */
public class ExpiryNotificationExample {
    public static void main(String[] args) throws Exception {
        ContractNotification contracts = ContractNotification.getInstance();
        DataObject contract = DataAccess.get(contracts.getSelectContractDetails(Long.valueOf(args[0])));
        System.out.println("contract notification (" + contracts.getClass().getSimpleName() + "): " + contract.getFirstValue("MaintenanceContract", "CONTRACTNAME")
                + ", account " + (contract.containsTable("AccountDefinition") ? contract.getFirstValue("AccountDefinition", "ORG_NAME") : null));
        LicenseExpiryNotification licences = LicenseExpiryNotification.getInstance();
        JDynamiTe mail = licences.getModifiedDetails(Long.valueOf(args[1]), new SDResourceBundle(Locale.ENGLISH), new JDynamiTe());
        System.out.println("licence-expiry mail (" + licences.getClass().getSimpleName() + "):");
        for (String name : new String[]{"ACCOUNTDETAILS", "ACCOUNTNAME", "ACCOUNTADDRESS", "ACCOUNTMAILID", "ACCOUNTPHNO",
                "MSPACCOUNTDETAILS", "MSPACCOUNTNAME", "MSPACCOUNTADDRESS", "MSPACCOUNTMAILID", "MSPACCOUNTPHNO"}) {
            System.out.println("  " + name + " = " + mail.getVariable(name));
        }
        System.exit(0);
    }
}
