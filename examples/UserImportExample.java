import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.SDADMappingUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.azure.SDPAzureADSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the part of the platform's user import pages, as the signed-in user, into the account:
 * csv: the requester import page maps the file's columns to the fields of the same name (header
 * firstName, lastName, emailId, userName, ... ignoring case and spaces; other columns are
 * additional fields of that name) and imports it (CSVUtil); csv-schedule: the scheduled user import
 * with the same mapping; ad: the AD import page registers a domain of conf/ad-directory.json on its
 * controller, imports its users with the domain's field mapping (SDADFieldMap) and links their
 * managers (ADUtil); entra: the Entra ID sync of a configured domain (azure_domain) runs once
 * (AzureADSyncUtil.syncUsers of SDPAzureADSyncUtil). Run from server/bin:
 * java -cp ... -Dserver.home=.. UserImportExample csv|csv-schedule <file.csv> <accountId> <signedInUserId> [notifyEmail]
 * ... UserImportExample ad <domain> <accountId> <signedInUserId> [password]
 * ... UserImportExample entra <domain> <signedInUserId> [full|delta] [manual|auto]
 * The scheduled import mails a failure to notifyEmail (default admin@msp.example). The AD import
 * page first checks the connection to the domain controller with the password (default the
 * directory's), sent RSA-encrypted as the page sends it, and registers the domain there; a refusal
 * is shown by its message. Its users are marked importing while it runs, and those it did not find
 * are marked gone from the directory (SDUser.IS_IN_AD false). The Entra ID settings' handling of
 * deleted users (AzureConfig DELETE_USER_TYPE) is set before the sync when given.
 */
public class UserImportExample {
    static final String[] FIELDS = {"firstName", "lastName", "empId", "emailId", "phone", "mobile", "department", "office", "jobTitle", "userName", "password", "userDomain"};

    public static void main(String[] args) throws Exception {
        run(args);
        System.exit(0);
    }

    public static void run(String... args) throws Exception {
        String mode = args[0];
        MDHThreadLocal.setUserId(Long.valueOf("entra".equals(mode) ? args[2] : args[3]));
        if ("entra".equals(mode)) {
            if (args.length > 4) {
                ADUtil.getInstance().updateAzureADConfig("DELETE_USER_TYPE", args[4]);
            }
            Row domain = DataAccess.get("AzureDomain", new Criteria(Column.getColumn("AzureDomain", "DOMAINNAME"), args[1], Criteria.EQUAL)).getFirstRow("AzureDomain");
            new SDPAzureADSyncUtil().syncUsers(args[1], domain.getLong("ID"), !(args.length > 3 && "delta".equals(args[3])));
            System.out.println("Entra ID sync of " + args[1] + " ran");
        } else {
            MSPThreadLocal.get().put("1", args[2]);
            if ("ad".equals(mode)) {
                ad(args[1], (args.length > 4) ? args[4] : null);
            } else {
                csv(new File(args[1]), args[2], "csv-schedule".equals(mode), (args.length > 4) ? args[4] : "admin@msp.example");
            }
        }
    }

    static void csv(File file, String accountId, boolean scheduled, String notifyEmail) throws Exception {
        CSVUtil util = CSVUtil.getInstance();
        Vector headers;
        try (InputStream in = new FileInputStream(file)) {
            headers = util.getHeadersFromCSV(in, "UTF-8");
        }
        Properties columns = new Properties();
        Properties additionalFields = new Properties();
        for (int i = 0; i < headers.size(); i++) {
            String header = (String) headers.get(i);
            String field = null;
            for (String name : FIELDS) {
                if (name.equalsIgnoreCase(header.replace(" ", ""))) {
                    field = name;
                }
            }
            if (field != null) {
                columns.setProperty(field, String.valueOf(i));
            } else {
                additionalFields.setProperty(header, header);
            }
        }
        System.out.println("Columns " + headers + " mapped: " + columns + ", additional fields: " + additionalFields.keySet());
        try (InputStream in = new FileInputStream(file)) {
            if (scheduled) {
                MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
                additionalFields.setProperty("notifyEmail", notifyEmail);
                util.importDataFromCSV(in, columns, additionalFields);
                System.out.println("Scheduled user import of " + file + " ran; mails: " + ServiceDeskUtil.SENT_MAILS);
                return;
            }
            ConfirmImportForm form = new ConfirmImportForm();
            form.setSiteId("-1");
            form.setAccount(accountId);
            form.setFirstName(columns.getProperty("firstName", "-1"));
            form.setLastName(columns.getProperty("lastName", "-1"));
            form.setEmpId(columns.getProperty("empId", "-1"));
            form.setEmailId(columns.getProperty("emailId", "-1"));
            form.setPhone(columns.getProperty("phone", "-1"));
            form.setMobile(columns.getProperty("mobile", "-1"));
            form.setDepartment(columns.getProperty("department", "-1"));
            form.setOffice(columns.getProperty("office", "-1"));
            form.setJobTitle(columns.getProperty("jobTitle", "-1"));
            form.setUserName(columns.getProperty("userName", "-1"));
            form.setPassword(columns.getProperty("password", "-1"));
            form.setUserDomain(columns.getProperty("userDomain", "-1"));
            System.out.println("Requester import: " + util.importDataFromCSV(in, form, additionalFields));
        }
    }

    static void ad(String domain, String password) throws Exception {
        File file = new File(System.getProperty("server.home"), "conf" + File.separator + "ad-directory.json");
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject(domain);
        ADUtil ad = ADUtil.getInstance();
        Long domainId = CSVAssetUtil.getInstance().getDomainId(domain, true);
        String login = entry.getString("user"), controller = entry.getString("domainController");
        password = (password == null) ? entry.getString("password") : password;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SecurityUtil.getInstance().getRSAPublicKey()))));
        JSONObject check = new JSONObject().put("domainName", domain).put("userName", login).put("domainController", controller).put("isSSL", false)
                .put("password", Base64.getEncoder().encodeToString(rsa.doFinal(password.getBytes("UTF-8"))));
        System.out.println("Connection with " + controller + " as " + login + ": " + ad.checkConnectionWithAD(check));
        try {
            ad.addOrUpdateDomainDetailsInFWTable(domain, login, password, controller, null);
        } catch (Exception e) {
            Matcher key = Pattern.compile("ads\\.[\\w./]+").matcher(String.valueOf(e.getMessage()));
            String error = key.find() ? key.group() : null;
            System.out.println("Domain " + domain + " not registered: " + ad.getErrorMessage(error) + " (" + ad.getErrorMessageKey(error) + ")");
            return;
        }
        Properties mapping = new Properties();
        Iterator rows = SDADMappingUtil.getInstance().getMappingDOForDomain(domain).getRows("SDADFieldMap");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            mapping.setProperty(row.getString("SDFIELDNAME"), row.getString("ADFIELDNAME"));
        }
        ArrayList attributes = ad.getAttributeListForDomain(domain, null);
        ArrayList users = ADSNativeHandler.getObjectsWithOutListener(ADSDomainHandler.getDomainCredentialValues(domain), null, attributes, "(objectCategory=person)");
        ADUtil.updateProgressToCurrentADImportList(domain, true);
        ad.updateImportingStatus(domainId);
        System.out.println("Imports in progress: " + ADUtil.getCurrentADProgressList());
        LinkedHashMap<String, JSONArray> managers = new LinkedHashMap<>();
        for (Object user : users) {
            try {
                HashMap result = ADUtil.processUserData((Properties) user, domainId, domain, mapping);
                System.out.println(((Properties) user).get("sAMAccountName") + ": " + result.get("userStatus") + ", user " + result.get("userid"));
                if (result.get("manager_dn") != null) {
                    ad.setManagerAssociations(managers, (String) result.get("manager_dn"), (Long) result.get("userid"));
                }
            } catch (Exception e) {
                System.out.println(((Properties) user).get("displayName") + ": failed, " + e.getMessage());
            }
        }
        ad.managerFieldUpdate(managers, attributes, domain, domainId, mapping, "AD");
        ad.updateISINAD(new Criteria(Column.getColumn("SDUser", "DOMAIN_ID"), domainId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), ADUtil.IMPORTING, Criteria.EQUAL)), ADUtil.FALSE);
        ad.updateADImportUser();
        ad.updateADImportTime();
        ADUtil.updateProgressToCurrentADImportList(domain, false);
        System.out.println("AD import of " + domain + " (mapping " + mapping + ") ran; managers linked: " + managers.keySet());
    }
}
