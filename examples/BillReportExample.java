import com.adventnet.mspdesk.billing.datasource.AdditionalCostDataSource;
import com.adventnet.mspdesk.billing.datasource.CustomJRSource;
import com.adventnet.mspdesk.billing.datasource.RequestCostDataSource;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Does the report module's part for a contract's bill: fills reports/ContractBill.jrxml of the
 * server home with the bill's summary (CustomJRSource) and details, and its subreports with the
 * bill's requests (RequestCostDataSource) and additional costs (AdditionalCostDataSource), over
 * the requests completed between the two dates (yyyy-MM-dd, exclusive), for the contract's
 * account; writes the bill as HTML. The report's fields are the English labels the data sources
 * answer under, so the bill is made in English.
 * Run from server/bin: java -cp ... -Dserver.home=.. BillReportExample <contract> <from> <to> [out.html]
 */
public class BillReportExample {
    public static void main(String[] args) throws Exception {
        Long contractId = Long.valueOf(args[0]);
        String out = (args.length > 3) ? args[3] : "bill_" + contractId + ".html";
        HashMap<String, String> threadLocal = new HashMap<>();
        threadLocal.put("1", "0");
        MSPThreadLocal.set(threadLocal);
        HashMap<String, Object> bill = new HashMap<>();
        bill.put("fromdate", DateTime.dateInLong(args[1], "yyyy-MM-dd"));
        bill.put("todate", DateTime.dateInLong(args[2], "yyyy-MM-dd"));
        bill.put("CONTRACTID", contractId);
        bill.put("SERVICEPLAN", MSPBillingUtil.getInstance().getServicePlanForContract(contractId));
        bill.put("ClosedStatusId", HdServiceDeskUtil.getInstance().getStatusID("Closed"));
        bill.put("LOCALE", Locale.ENGLISH);
        File reports = new File(System.getProperty("server.home"), "reports");
        CustomJRSource summary = new CustomJRSource(bill);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("BILL_DETAILS", summary.getFirstSubReport());
        parameters.put("REQUESTS_REPORT", compile(reports, "ContractBillRequests"));
        parameters.put("REQUESTS", new RequestCostDataSource(bill));
        parameters.put("ADDITIONAL_COSTS_REPORT", compile(reports, "ContractBillAdditionalCosts"));
        parameters.put("ADDITIONAL_COSTS", new AdditionalCostDataSource(bill));
        JasperPrint print = JasperFillManager.fillReport(compile(reports, "ContractBill"), parameters, summary);
        JasperExportManager.exportReportToHtmlFile(print, out);
        System.out.println("Bill of contract " + contractId + " written to " + out);
    }

    private static JasperReport compile(File reports, String name) throws Exception {
        return JasperCompileManager.compileReport(new File(reports, name + ".jrxml").getPath());
    }
}
