/*
 * Builds a JasperReports data source that yields a single row of bill-summary fields for one
 * contract over the period in the parameter map. The constructor takes one of two paths. If
 * "NO_CON" or "TWO_CON" is present, it only records a fresh cache key for the user and contract,
 * and the source yields no rows. Otherwise it reads usage totals from a RequestCostDataSource,
 * applies allowance, discount and tax rules, and fills two maps: one holds the formatted
 * main-report fields, and the other holds the subreport values returned by getFirstSubReport. It
 * also caches a BillValues summary and stores its key in the user's report properties, so all work
 * happens before next() and getFieldValue are called.
 */
package com.adventnet.mspdesk.billing.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class CustomJRSource implements JRDataSource {

    /**
     * Period bounds taken from "fromdate" and "todate"; the end bound is also the base for the
     * pay-before date.
     */
    long startTime=0;
    long time=0;
    /**
     * Default pattern, replaced by the contract's report date format once the bill is computed.
     */
    String dateFormat = "yyyy-MM-dd";
    /**
     * Main-report values keyed by localized label, plus one entry per tax; getFieldValue looks
     * fields up here by name.
     */
    HashMap hm = null;
    /**
     * Row cursor: -1 means no rows, 0 means one row is pending, and 1 means that row has been
     * consumed.
     */
    int x;

    /**
     * Subreport values keyed by localized label; unlike the main fields, the bill amount here is
     * an unformatted Double.
     */
    HashMap billDetails = null;
    Boolean first;
    HashMap paramMap = null;
    Long contractId = null;
    SDResourceBundle bnd = null;
    private ServicePlanDetails spDet = null;

    Double netAmount = null;
    Double closingBalance = null;

    /**
     * "fromdate" and "todate" are cast to Long and unboxed, so both must be present or
     * construction fails with a NullPointerException.
     */
    public CustomJRSource(HashMap paramMap) throws Exception {
		startTime = (Long)paramMap.get("fromdate");
		time = (Long)paramMap.get("todate");
        Locale locale = (Locale)paramMap.get("LOCALE");
        // With no "LOCALE" parameter, labels come from the system language instead.
        if(locale == null)
        {
            String lang = ServiceDeskUtil.getInstance().getSystemLanguage();
            locale = ResourcesUtil.getInstance().getLocaleFromString(lang);
        }
        bnd = new SDResourceBundle(locale);
		this.paramMap = paramMap;

        contractId = (Long)paramMap.get("CONTRACTID");
        billDetails = new HashMap();
         hm = new HashMap();
        if((paramMap.get("NO_CON")) != null || (paramMap.get("TWO_CON") != null)) {
            // No main report row in this case; only the report properties are stored
            setReportProperties(this.paramMap);
            x = -1;
        }else{
                // "SERVICEPLAN" must be set on this path, because getMainReportValues reads the
                // plan type and billing mode from it.
                spDet = (ServicePlanDetails)paramMap.get("SERVICEPLAN");
                x = 0;
                first = true;
                getMainReportValues();
        }
    }
    /**
     * Stores only a key built from the current time to the second; no cache entry is added on this
     * path. Without a logged-in user, the key goes under the user whose first name is "System".
     */
    private void setReportProperties(HashMap paramMap) throws Exception 
    { 
        String cacheKey = (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")).format(new Date());
        Long contractId = (Long)paramMap.get("CONTRACTID");

        Long userId = ServiceDeskUtil.getInstance().getUserId(); 
        if(userId == null)
            userId = (Long) DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"System",Criteria.EQUAL),"USER_ID");
        ReportUtil.getInstance().setUserReportProperties(userId+"_cacheKey_"+contractId, cacheKey);
    }
    private void getMainReportValues() throws Exception 
    {
        Long freeUnitTot = new Long("0");

        Long freeUnits =  new Long("0");
        String cons = "0";
        Double totalAmount = new Double(0);
        Double netAmount = new Double(0);
        Double chargeableTotalunits = new Double(0);
        Double taxTotal = new Double(0);
        Double discountTotal = new Double(0);
        Double chargeableTotal = new Double(0);
        Double addCostTot = new Double(0);
        // The account id comes from entry "1" of the thread-local map and is parsed from its
        // string form. A value of zero means unknown, so it is resolved from the contract.
        HashMap threadLocal = MSPThreadLocal.get();
        Long accId = new Long(threadLocal.get("1").toString());
        if(accId.equals(ZERO_LONG)) 
            accId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractId); 

        String planType = spDet.getPlanType();

        Double baseCharge = MSPBillingUtil.getInstance().getBillingContractBaseCharge(contractId);
        
        DataObject dobj = DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId,Criteria.EQUAL));
        Row contRow = dobj.getRow("AccountContract");
        String currency = (String) contRow.get("CURRENCY");
        // DISCOUNTRATE is a percentage turned into a fraction, so 15 becomes 0.15; a null rate
        // fails on unboxing.
        Double discount = (Double) contRow.get("DISCOUNTRATE")/100;
        // If the id is still zero, the contract row's account is used and written back to the
        // thread-local map for later callers.
        if(accId.equals(ZERO_LONG)) {
            accId = (Long) contRow.get("ACCOUNTID");
            threadLocal.put("1", accId.toString());
        }

        // Null when the contract has no tax rows, which skips the whole tax step below.
        HashMap taxMap = getTaxDetails(contractId);      
        
        RequestCostDataSource cds = new RequestCostDataSource(paramMap);

            // Run through all rows so the data source accumulates its totals
            while(cds.next()){
            }
            String chargeableUnit = null;   ;
            Long consL = null;            
            String freeUnitStr = null;
            String carryForwardStr = null;
            String topUpUnitsStr = null;
            freeUnits = cds.getBaseAllowance();
            Double consumed  = cds.getConsumedUnits();
            boolean deductOnlyOperHrs = cds.isDeductOnlyOperHrs();            
            Double operationalConsumed  = cds.getOperationalConsumed();
            Double remFreeUnits = new Double(0);
            Long carryForwardUnits = cds.getCarryForwardUnits();
            Long topUpUnits = cds.getTopUpUnits();
            // The allowance is base plus carry-forward plus top-up units; for example, 6 + 2 + 2
            // gives 10.
            freeUnitTot = freeUnits + carryForwardUnits + topUpUnits;           
            // In this mode only operational consumption is offset by the allowance, and the rest
            // is charged in full. For example, with an allowance of 10, 15 consumed and 12
            // operational, 2 + 3 = 5 units are chargeable and none stay free.
            if(deductOnlyOperHrs){
                if(operationalConsumed > freeUnitTot.longValue()) {
                    chargeableTotalunits = operationalConsumed - freeUnitTot.longValue();
                }else {  
                    remFreeUnits = freeUnitTot.longValue() - operationalConsumed;
                }
                chargeableTotalunits = chargeableTotalunits + (consumed - operationalConsumed);
            }else{
                // With an allowance of 10 and 15 consumed, 5 units are chargeable; with 7
                // consumed, 3 free units remain.
                if(consumed > freeUnitTot.longValue()) {
                    chargeableTotalunits = consumed - freeUnitTot.longValue();
                }else {  
                    remFreeUnits = freeUnitTot.longValue() - consumed;
                }
            }
            if(chargeableTotalunits < 0 ){
                chargeableUnit = ZERO_STRING;
            }
            consL = chargeableTotalunits.longValue();            
            chargeableUnit = consL.toString();            
            // The plan type picks the display form. Per-incident plans show plain counts, per-hour
            // plans format values through getMillisInHHMM, and fixed-charge plans show the
            // "unlimited" label as the allowance. Other plan types leave these strings null and
            // the consumed value "0".
            if("Charge Per Incident".equals(planType)) {
                consL = consumed.longValue();
                cons = consL.toString();
                freeUnitStr = freeUnits.toString();
                carryForwardStr = carryForwardUnits.toString();
                topUpUnitsStr = topUpUnits.toString();
            }else if("Charge Per Hour".equals(planType)) {
                cons = MSPWorkOrderUtil.getInstance().getMillisInHHMM(consumed.longValue());
                freeUnitStr = MSPWorkOrderUtil.getInstance().getMillisInHHMM(freeUnits);
                chargeableUnit = MSPWorkOrderUtil.getInstance().getMillisInHHMM(chargeableTotalunits.longValue());
                carryForwardStr = MSPWorkOrderUtil.getInstance().getMillisInHHMM(carryForwardUnits);
                topUpUnitsStr = MSPWorkOrderUtil.getInstance().getMillisInHHMM(topUpUnits);
            }else if("Fixed Charge".equals(planType)) {
                consL = consumed.longValue();
                cons = consL.toString();
                freeUnitStr = bnd.getString("sdp.msp.billing.unlimited");
                carryForwardStr = carryForwardUnits.toString();
                topUpUnitsStr = topUpUnits.toString();
            }
            
            chargeableTotal = cds.getTotalCost();

            // Billing mode 2 leaves the base charge out of the discount. With usage 200, base 100
            // and a 0.1 discount, mode 2 gives a discount of 20 and a net of 280, while other
            // modes give 30 and 270.
            if (spDet.getBillingMode() == 2) {
                discountTotal = (chargeableTotal + addCostTot)* discount;
            }else{
                discountTotal = (chargeableTotal + baseCharge + addCostTot) * discount;
            }
            netAmount = (chargeableTotal + baseCharge + addCostTot) - discountTotal;

            if(taxMap != null) {
                Double amountToApplyTaxOn;
                // Mode 2 taxes usage less discount without the base charge, which is 180 in the
                // example above; other modes tax the net amount.
                if (spDet.getBillingMode() == 2) {
                    amountToApplyTaxOn = chargeableTotal + addCostTot - discountTotal;
                }else{
                    amountToApplyTaxOn = netAmount;
                }
                Set taxSet = taxMap.keySet();
                Iterator it = taxSet.iterator();
                while(it.hasNext()) {
                    String taxName = (String)it.next();
                    Double taxRate = (Double)taxMap.get(taxName);
                    // Each tax is rounded to two decimals before it is summed, so the total is a
                    // sum of rounded amounts. For example, 5% of 180 is stored under "name (5.0%)"
                    // as the currency code followed by "9.00".
                    String taxAmount = roundTwoDecimals((amountToApplyTaxOn * (taxRate)/100));
                    Double taxAmt = new Double(taxAmount);
                    taxTotal += taxAmt;
                    hm.put(taxName+" ("+taxRate.toString()+"%)", currency+" "+taxAmount);
                }
            }

          totalAmount = netAmount + taxTotal;

        dateFormat = MSPBillingUtil.getInstance().getReportDateFormat(contractId);
		String startDate = DateTime.longdateToString(startTime,dateFormat);
		String endDate = DateTime.longdateToString(time,dateFormat);


        // Every displayed amount is the currency code, a space and a two-decimal string.
        String discountAmt = currency+" "+roundTwoDecimals(discountTotal);
        String netAmt = currency+" "+roundTwoDecimals(netAmount);
        String taxAmt = currency+" "+roundTwoDecimals(taxTotal);
        String totalAmt = currency+" "+roundTwoDecimals(totalAmount);
        String baseChrg = currency+" "+roundTwoDecimals(baseCharge);
        String chargableTotalS = currency+" "+roundTwoDecimals(chargeableTotal);

         // The key is precise to the second, so two runs in the same second for the same user and
         // contract produce the same key.
         String cacheKey = (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")).format(new Date()) + "_" + ServiceDeskUtil.getInstance().getUserId() + "_" + contractId;
        // The bill summary is cached under a key built from the timestamp, user and contract, and that key is stored per user and
        // contract so it can be found from those two ids.
        BillValues bv = new BillValues(roundTwoDecimals(totalAmount), roundTwoDecimals(remFreeUnits), consumed.longValue(), topUpUnits);
        MSPCacheUtil.addToCache(cacheKey, bv, null);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(userId == null)
            userId = (Long) DBUtilities.getInstance().getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),"System",Criteria.EQUAL),"USER_ID");
        ReportUtil.getInstance().setUserReportProperties(userId+"_cacheKey_"+contractId, cacheKey);

        String account = AccountUtil.getInstance().getAccountName(accId);
        String contractName= MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
        Long payBefore = MSPBillingUtil.getInstance().getPayBeforeDays(contractId);            

        // These keys are localized labels, so report field names must match the resource strings
        // of the chosen locale.
        hm.put(bnd.getString("sdp.msp.common.account"), account);
        hm.put(bnd.getString("sdp.msp.bill.units.consumed"), cons);
        hm.put(bnd.getString("sdp.msp.bill.basecharge"), baseChrg);
        hm.put(bnd.getString("sdp.purchase.newpo.discounttext"), discountAmt);
        hm.put(bnd.getString("sdp.msp.common.allowance"), freeUnitStr );
        hm.put(bnd.getString("sdp.msp.bill.units.carryforward"), carryForwardStr );
        hm.put(bnd.getString("sdp.msp.bill.units.topup"), topUpUnitsStr );
        hm.put(bnd.getString("sdp.msp.billing.billamount"), totalAmt);
        hm.put(bnd.getString("sdp.msp.bill.units.chargeable"), chargeableUnit);
        hm.put(bnd.getString("sdp.msp.bill.amount.net"), netAmt);
        hm.put(bnd.getString("sdp.msp.bill.amount.tax"), taxAmt);                
         hm.put(bnd.getString("sdp.msp.bill.units.usagecharge"), chargableTotalS);

        billDetails.put(bnd.getString("msp.contract.name"), contractName);        
        billDetails.put(bnd.getString("sdp.msp.common.account"), account);
        // The total is kept numeric here, unlike the formatted string in the main fields.
        billDetails.put(bnd.getString("sdp.msp.billing.billamount"), totalAmount);
        billDetails.put(bnd.getString("sdp.common.startdate"), startDate);
        billDetails.put(bnd.getString("sdp.msp.bill.enddate"), endDate);

        String payB4Date = "-";
        // Days are converted to milliseconds and added to the period end; for example, 15 days
        // adds 1,296,000,000 ms. A null value shows "-".
        if(payBefore != null) {
            payBefore = time + (payBefore*24*60*60*1000);
            payB4Date = DateTime.longdateToString(payBefore,dateFormat);
        }
        billDetails.put(bnd.getString("sdp.msp.bill.paybefore"), payB4Date);
    }
    
    /**
     * Returns an empty map when the constructor took the "NO_CON"/"TWO_CON" path.
     */
    public HashMap getFirstSubReport() {
        return billDetails;
    }

    /**
     * Left-joins the contract's ContractTax rows to TaxType and maps tax name to rate. It returns
     * null when the query finds nothing, and a repeated tax name keeps the last rate read.
     */
    private HashMap getTaxDetails(Long contractId) throws Exception 
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ContractTax"));
        sq.addJoin(new Join("ContractTax","TaxType",new String[]{"TAXID"},new String[]{"TAXID"},Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("TaxType","*"));
        sq.setCriteria(new Criteria(Column.getColumn("ContractTax", "CONTRACTID"), contractId, Criteria.EQUAL));

        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        HashMap result = null;
        if (!dobj.isEmpty()) {
            result = new HashMap();
            Iterator it = dobj.getRows("TaxType");
            while(it.hasNext()) {
                Row row = (Row)it.next();
                result.put((String)row.get("TAXNAME"), (Double)row.get("TAXRATE"));
            }
        }
        return result;
    }

     // The main report has a single row
     public boolean next() throws JRException { 
        // With x at 0, the first call returns true and later calls return false; with x at -1,
        // every call returns false.
        if (x == 0) {
           x++;
           return true;
        } else {
           return false;
        }
    }

     /**
      * Unknown field names return null. String values have special characters reverted and then
      * pass through replaceVulnarableChar, in that order.
      */
     public Object getFieldValue(JRField field) throws JRException {
        String fieldName = field.getName();
        Object test = hm.get(fieldName);
        if(test instanceof String) {
            test = ReportUtil.getInstance().revertSpecialCharacters(test.toString());
            test = StringUtil.getInstance().replaceVulnarableChar(test.toString());
        }
        return test;
     }

    private Double round(Double d) 
    {
        double doubleValue = d.doubleValue();
        doubleValue *= 100;

        long longValue = (long) doubleValue;    
        d = new Double(longValue/100);
        return d;
    }

    /**
     * Exactly zero returns "0" rather than "0.00". Other values use US symbols, so the decimal
     * point is '.' in every locale and no grouping is added; for example, 1234.5 becomes
     * "1234.50". A null argument throws.
     */
    private String roundTwoDecimals(Double val) 
    {
        String value = null;
        if(!val.equals(ZERO_DOUBLE)) { 
            DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            value = df.format(val);
        }else { 
            value = ZERO_STRING;
        }
        return value;
    }

    /**
     * These constants are compared with equals, so any zero-valued Double or Long matches them.
     */
    public static final Double ZERO_DOUBLE = new Double(0);
    public static final Long ZERO_LONG = new Long(0);
    public static final String ZERO_STRING = "0";

}
