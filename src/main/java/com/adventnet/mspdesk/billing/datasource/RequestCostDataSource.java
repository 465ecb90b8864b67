/*
 * Feeds a JasperReports bill report with one record per request of a contract, pricing each
 * request against the plan's free allowance as the rows are read. The constructor reads the
 * billing period, contract, service plan and allowance figures from the supplied map. On its first
 * call, next() opens a connection and runs the main request query. For each row it fills
 * recordPointer through the incident path or the hourly path, skipping rows that add no cost and
 * consume no units, and getFieldValue then serves the report's fields from recordPointer by name.
 * freeUnits, consumedUnits, operationalConsumed and usageTotal are running state that rows update
 * in iteration order, so each row's price depends on the rows before it and the getters reflect
 * only rows already read.
 */
package com.adventnet.mspdesk.billing.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

/**
 * Running totals live in instance fields, so an instance carries its state through a single pass
 * over the rows: the report engine calls next() and then getFieldValue() for each field of the
 * current row.
 */
public class RequestCostDataSource implements JRDataSource
{   
    ArrayList costList = new ArrayList();
    int listSize = 0;
    /**
     * Bounds of the billing period, read from fromdate and todate and passed to the main query.
     */
    long startTime = 0L, time = 0L;
    /**
     * Date pattern for the completed-time value; the constructor replaces this default with the
     * contract's report format.
     */
    String timeFormat = "yyyy-MM-dd";
    /**
     * Main query result and its connection, opened by the first next() call and released through
     * close() when rows run out or a failure occurs.
     */
    DataSet ds = null;
    Connection conn = null;
    /**
     * Parameter map from the constructor; it stays null when the constructor skips setup.
     */
    HashMap map = null;
    ServicePlanDetails spDetails = null;
    /**
     * When true, only operational hours draw on the allowance, and the hourly path always prices
     * each worklog separately.
     */
    boolean deductOnlyOperHrs = false;
    /**
     * When true, hourly pricing uses the single billable worklog cost column instead of the four
     * time-band costs.
     */
    boolean isRoundOffApplicable = false;

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.mspdesk.billing.RequestCostDataSource");

    /**
     * Requires fromdate, todate and SERVICEPLAN in the map whenever setup runs; a missing one
     * fails on unboxing or on the getPlanType call. CONTRACTID, LOCALE, CFUnits and TopUpUnits are
     * read from the same map.
     */
    public RequestCostDataSource(HashMap map) throws Exception {
        // Setup runs only when neither NO_CON nor TWO_CON is a key; otherwise every field keeps
        // its default and map stays null.
        if(map.get("NO_CON") == null && map.get("TWO_CON") == null){
            startTime = ((Long)map.get("fromdate")).longValue();
            time = ((Long)map.get("todate")).longValue();
            this.map = map;


            // Falls back to the system language when no LOCALE is passed; the bundle built from it
            // supplies the localized keys under which record values are stored.
            Locale locale = (Locale) map.get("LOCALE");
            if (locale == null) {
                String localeStr = ServiceDeskUtil.getInstance().getSystemLanguage();
                locale = ResourcesUtil.getInstance().getLocaleFromString(localeStr);
            }


            bnd = new SDResourceBundle(locale);
            HashMap threadLocal = MSPThreadLocal.get();
            // The account id comes from the thread-local map under key "1"; a value of 0 means
            // none is set, so the account is looked up from the contract instead.
            accId = new Long(threadLocal.get("1").toString());
            contractId = (Long)map.get("CONTRACTID");

            if(accId.equals(0L)){
                accId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractId);
            }
            spDetails = (ServicePlanDetails)map.get("SERVICEPLAN");
            String planType = spDetails.getPlanType();
            if(spDetails != null && spDetails.getAdditionalOption("deductOnlyOperHours") != null){
                deductOnlyOperHrs = ((Boolean)spDetails.getAdditionalOption("deductOnlyOperHours")).booleanValue();
            }
            // Round-off, time format and base allowance are all settings of the contract.
            isRoundOffApplicable = MSPBillingUtil.getInstance().isRoundOffApplicable(contractId);
            timeFormat = MSPBillingUtil.getInstance().getReportTimeFormat(contractId);
            freeUnits = MSPBillingUtil.getInstance().getFixedAllowance(contractId);
            // Plan types match case-insensitively. Per-incident and fixed plans count requests
            // against the allowance, while per-hour plans count time. Any other type leaves
            // incidentBased at its default of true and adds no carry-forward.
            if(planType.equalsIgnoreCase("Charge Per Incident")){
                incidentBased = true;
                if(map.get("CFUnits")!= null){
                    carryForwardUnits = (Long)map.get("CFUnits");
                }
            }
            else if(planType.equalsIgnoreCase("Charge Per Hour")){
                incidentBased = false;
                if(map.get("CFUnits")!= null){
                    carryForwardUnits = (Long)map.get("CFUnits");
                }
            }
            else if (planType.equalsIgnoreCase("Fixed Charge")) {
                incidentBased = true;
            }
            // allowance keeps the base figure for getBaseAllowance before carry-forward and top-up
            // are added.
            allowance = freeUnits;
            if(map.get("TopUpUnits") != null){
                topUpUnits = (Long)map.get("TopUpUnits");
            }
            
            // Top-up applies to every plan type. Example: base 10, carry-forward 3 and top-up 2
            // give 15 free units to spend while the rows are read.
            freeUnits = freeUnits + carryForwardUnits + topUpUnits;
        }
    }

    Long allowance = 0L;



    /**
     * Builds the main request query for the period, account and contract: incident plans use
     * getQuery and hourly plans use getReportQuery. The result must supply the columns the record
     * builders read, such as Request Id, Subject, Completed Time and Additional Cost.
     */
    private SelectQuery getSelectQuery() throws Exception {
        SelectQuery sq = null;
        boolean considerBillingStatus = true;
        // Any non-null MANUAL_BILL value, even Boolean false, turns off the billing-status filter
        // passed to the query builders.
        if (map.get("MANUAL_BILL") != null) {
            considerBillingStatus = false;
        }
        Long requestClosedStatusId = (Long) map.get("ClosedStatusId");
        if (incidentBased) {
            sq = MSPBillingUtil.getInstance().getQuery(startTime, time, accId, (Long) map.get("CONTRACTID"), (Long) map.get("BILL_ID"), considerBillingStatus, requestClosedStatusId);
        }
        else {
            sq = MSPBillingUtil.getInstance().getReportQuery(startTime, time, accId, (Long) map.get("CONTRACTID"), (Long) map.get("BILL_ID"), considerBillingStatus, requestClosedStatusId);
        }
        LOGGER.log(Level.INFO, "THE SELECT QUERY IN getSelectQuery method:::::" + RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * Formats with two decimals and US symbols, so the separator is always a dot and the string
     * parses back with Double.parseDouble in addRecordPointer and next. Null and exact zero give
     * "0". Example: 7.5 gives "7.50" and 1234.5 gives "1234.50", with no grouping.
     */
    private String roundTwoDecimals(Double val) {
        String value = null;
        if (val != null && !val.equals(ZERO_DOUBLE)) {
            java.text.DecimalFormat df = new java.text.DecimalFormat("0.00", new java.text.DecimalFormatSymbols(Locale.US));
            value = df.format(val);
        }
        else {
            value = "0";
        }
        return value;
    }
    /**
     * Field values of the current record, keyed by localized names; cleared and refilled for each
     * row.
     */
    HashMap recordPointer = new HashMap();
    boolean incidentBased = true;
    Long accId = 0l;
    Double usageTotal = new Double(0.0D);

    /**
     * Rebuilds recordPointer for the current main-query row, then adds its rounded total to
     * usageTotal and publishes the sum into the parameter map under "total". Because the
     * two-decimal strings are what get summed, usageTotal matches the per-row figures shown.
     */
    private void addRecordPointer() throws Exception {
        recordPointer.clear();
        if (incidentBased) {
            addRecordPointerForIncident();
        }
        else {
            addRecordPointerForHour();
        }
        String usageTotalStr = (String) recordPointer.get(bnd.getString("sdp.common.totalcost"));
        usageTotal = usageTotal + Double.parseDouble(usageTotalStr);
        map.put("total", usageTotal);
    }

    /**
     * Prices one row of time against freeUnits. With no allowance left, and operational-only mode
     * off, the full cost is charged. When the allowance exceeds the time, the time is deducted and
     * nothing is charged. Otherwise allOrNone decides: true returns 0 and leaves freeUnits
     * untouched, so the caller can detect this and price worklogs one by one, while false prorates
     * the cost through getCost.
     */
    private Double getTotalCost(DataSet dataset, boolean allOrNone) throws Exception{
        Long operHours = dataset.getLong("OperationalHour Units");
        Long nonOperHours = dataset.getLong("NonOperationalHour Units");
        Long weekEndHours = dataset.getLong("WeekendHour Units");
        Long holidayHours = dataset.getLong("HolidayHour Units");
        Double requestCost = 0.0D;

        // A null or zero time makes the row cost nothing and leaves freeUnits unchanged; this
        // column name must match the alias the queries select.
        Long totalHours = dataset.getLong("Acutal Time Spent");
        if (totalHours != null && !totalHours.equals(ZERO_LONG)) {
            
            if(freeUnits <= 0L && !deductOnlyOperHrs){
                if(isRoundOffApplicable){
                    Double workLogCost = (Double)dataset.getValue("Billable Time Spent Cost");
                    if(workLogCost == null){
                        workLogCost = new Double("0");
                    }

                    requestCost = workLogCost;

                }
                else{
                    Double operCost = (Double) dataset.getValue("OperationalHour Cost");
                    Double nonOperCost = (Double) dataset.getValue("NonOperationalHour Cost");
                    Double weekEndCost = (Double) dataset.getValue("WeekendHour Cost");
                    Double holidayCost = (Double) dataset.getValue("HolidayHour Cost");

                    // When the operational cost is null, all four band costs are zeroed together.
                    if(operCost == null){
                        operCost = new Double("0");
                        nonOperCost = new Double("0");
                        weekEndCost = new Double("0");
                        holidayCost = new Double("0");
                    }
                      
                    requestCost = operCost + nonOperCost + weekEndCost + holidayCost;
                }
            }
            else if (freeUnits > totalHours && !deductOnlyOperHrs) {
                freeUnits = freeUnits - totalHours;
            }
            else{
                //Free units do not cover the whole request, or only operational hours are deducted from them
                if(!allOrNone){
                if(isRoundOffApplicable){
                    Double workLogCost = (Double)dataset.getValue("Billable Time Spent Cost");
                    if(workLogCost == null){
                        workLogCost = new Double("0");
                    }

                    // Round-off prorates the single billable worklog cost over the whole time
                    // spent.
                    requestCost = getCost(totalHours, workLogCost, true);
                }
                else{
                    Double operCost = (Double) dataset.getValue("OperationalHour Cost");
                    Double nonOperCost = (Double) dataset.getValue("NonOperationalHour Cost");
                    Double weekEndCost = (Double) dataset.getValue("WeekendHour Cost");
                    Double holidayCost = (Double) dataset.getValue("HolidayHour Cost");
                    if(operCost == null){
                        operCost = new Double("0");
                        nonOperCost = new Double("0");
                        weekEndCost = new Double("0");
                        holidayCost = new Double("0");
                    }

                    // Each band is priced only when its enable flag is set; unboxing means these
                    // flags must not be null.
                    Boolean operEnable = (Boolean) dataset.getValue("OperationalHour Enable");
                    Boolean nonOperEnable = (Boolean) dataset.getValue("NonOperationalHour Enable");
                    Boolean weekEndEnable = (Boolean) dataset.getValue("WeekendHour Enable");
                    Boolean holidayEnable = (Boolean) dataset.getValue("HolidayHour Enable");

                    // Operational time always draws on the allowance and is added to
                    // operationalConsumed. The other bands draw on it only when deductOnlyOperHrs
                    // is false; otherwise they are charged in full.
                    if(operEnable){
                         operCost = getCost(operHours, operCost, true);
                         operationalConsumed = operationalConsumed + operHours.longValue();
                         requestCost = requestCost + operCost;
                    }
                    // Bands are priced in a fixed order (operational, non-operational, weekend,
                    // holiday), so the earlier bands take the allowance first.
                    if(nonOperEnable){
                         nonOperCost = getCost(nonOperHours, nonOperCost, !deductOnlyOperHrs);
                         requestCost = requestCost + nonOperCost;
                    }
                    if(weekEndEnable){
                         weekEndCost = getCost(weekEndHours, weekEndCost, !deductOnlyOperHrs);
                         requestCost = requestCost + weekEndCost;
                    }
                    if(holidayEnable){
                         holidayCost = getCost(holidayHours, holidayCost,!deductOnlyOperHrs);
                         requestCost = requestCost + holidayCost;
                    }
                }
                }
            }
        }

        return requestCost;
    }

    /**
     * Charges the part of a time span that freeUnits cannot cover and deducts the covered part.
     * Example: 3,600,000 spent, 1,800,000 free and a cost of 100 give (1,800,000 / 3,600,000) ×
     * 100 = 50, with freeUnits set to 0. With no allowance left, or with deductFromAllowance
     * false, the cost is returned in full, and a null cost becomes 0.
     */
    private Double getCost(Long milliSeconds, Double cost,boolean deductFromAllowance)throws Exception{
        if(freeUnits <= 0L){
            if (cost == null) {
                cost = new Double(0.0D);
            }
            return cost;
        }

        if (deductFromAllowance) {
            // A zero span with allowance left lands here and costs 0, so the division below never
            // sees a zero divisor.
            if (freeUnits >= milliSeconds) {
                freeUnits = freeUnits - milliSeconds.longValue();
                cost = new Double(0.0D);
            }
            else {
                double chargableMillis = (milliSeconds.longValue() - freeUnits);

                cost = new Double(((chargableMillis / milliSeconds.longValue()) * cost.doubleValue()));
                freeUnits = 0l;
            }
        }

        return cost;
        
    }

    /**
     * Builds the per-worklog query for one request under the current contract. Its column aliases
     * are the names getTotalCost reads, so both must change together. WorkLogCharges is
     * left-joined, so its time and cost can be null on a row, and getTotalCost treats those as
     * zero.
     */
    private SelectQuery getWorkLogQueryForRequest(Long requestId)throws Exception{
        boolean considerBillingStatus = true;
        if (map.get("MANUAL_BILL") != null) {
            considerBillingStatus = false;
        }
        Long contractId = (Long) map.get("CONTRACTID");
        Long billId = (Long) map.get("BILL_ID");

        SelectQuery sql = new SelectQueryImpl(new Table("WorkOrderToCharge"));
        Join join = new Join("WorkOrderToCharge", "DiffRequestCharges", new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.INNER_JOIN);
        sql.addJoin(join);

        Join join2 = new Join("WorkOrderToCharge", "WorklogToContract", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN);
        sql.addJoin(join2);

        Join join3 = new Join("WorkOrderToCharge", "WorklogBillingStatus", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN);
        sql.addJoin(join3);

        sql.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("DiffRequestCharges", "WorkLogCharges", new String[]{"REQUESTCHARGEID"}, new String[]{"REQUESTCHARGEID"}, Join.LEFT_JOIN));
        Criteria sqlCrit = new Criteria(new Column("WorkOrderToCharge", "WORKORDERID"), requestId, Criteria.EQUAL);
        Criteria contractCrit = new Criteria(new Column("WorklogToContract", "CONTRACTID"), contractId, Criteria.EQUAL);
        sqlCrit = sqlCrit.and(contractCrit);
        // Unless MANUAL_BILL is set, only worklogs not yet billed qualify; when BILL_ID is given,
        // worklogs already billed under that bill qualify too.
        if (considerBillingStatus) {
            Criteria billingStatusCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), MSPBillingUtil.NOT_BILLED, Criteria.EQUAL);
            if (billId != null) {
                Criteria billIdCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), MSPBillingUtil.BILLED, Criteria.EQUAL);
                billIdCrit = billIdCrit.and(new Criteria(new Column("WorklogBillingStatus", "BILLID"), billId, Criteria.EQUAL));
                billingStatusCrit = billingStatusCrit.or(billIdCrit);
            }
            sqlCrit = sqlCrit.and(billingStatusCrit);
        }
        sql.setCriteria(sqlCrit);
        sql.addSelectColumn(new Column("ChargesTable", "TIMESPENT", "Time Spent"));
        sql.addSelectColumn(new Column("WorkLogCharges", "TIMESPENT", "Acutal Time Spent"));
        sql.addSelectColumn(new Column("WorkLogCharges", "WORKLOGCOST", "Billable Time Spent Cost"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "REQUESTCHARGEID"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "OPERATIONALHOURS", "OperationalHour Units"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "NONOPERATIONALHOURS", "NonOperationalHour Units"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "WEEKENDHOURS", "WeekendHour Units"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "HOLIDAYHOURS", "HolidayHour Units"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "OPERATIONALENABLE", "OperationalHour Enable"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "NONOPERATIONALENABLE", "NonOperationalHour Enable"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "WEEKENDENABLE", "WeekendHour Enable"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "HOLIDAYENABLE", "HolidayHour Enable"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "OPERATIONALHOURCOST", "OperationalHour Cost"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "NONOPERATIONALHOURCOST", "NonOperationalHour Cost"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "WEEKENDHOURCOST", "WeekendHour Cost"));
        sql.addSelectColumn(new Column("DiffRequestCharges", "HOLIDAYHOURCOST", "HolidayHour Cost"));

        return sql;
    }

    /**
     * These getters return running values that next() updates as rows are read; read them after
     * the report has consumed every row to get the figures for the whole period.
     */
    public Long getRemainingFreeUnits(){
        return freeUnits;
    }

    public Double getTotalCost(){
        return usageTotal;
    }
    /**
     * Counts one per billable request on incident plans, and sums actual time spent on hourly
     * plans.
     */
    Double consumedUnits = new Double(0d);
    public Double getConsumedUnits(){
        return consumedUnits;
    }

    public Long getBaseAllowance(){
        return allowance;
    }

    public Long getCarryForwardUnits(){
        return carryForwardUnits;
    }

    public Long getTopUpUnits(){
        return topUpUnits;
    }

    public boolean isDeductOnlyOperHrs(){
        return deductOnlyOperHrs;
    }
    /**
     * Only band-based pricing adds to this, so round-off contracts and rows settled in the first
     * two branches of getTotalCost leave it unchanged.
     */
    Double operationalConsumed = new Double(0d);
    public Double getOperationalConsumed(){
        return operationalConsumed;
    }

    /**
     * Prices one request of an hourly plan. It first prices the request as a single block of time,
     * and then, when that leaves the allowance untouched or only operational hours count, prices
     * it again worklog by worklog.
     */
    private void addRecordPointerForHour() throws Exception{
        Long requestId = ds.getLong("Request Id");
        String subject = (String) ds.getValue("Subject");
        // The description is a global template under ContractBill, filled from a DataObject that
        // holds this request's id and subject.
        String description = GlobalConfigUtil.getInstance().getGlobalConfigValue("Description", "ContractBill");
        setWODetailsInDO(requestId, subject);
        description = NotificationStringParser.getInstance().getNotificationString(dob, description);

        // Snapshot taken before pricing; an unchanged value after getTotalCost means the
        // whole-request pass did not settle the allowance.
        double prevFreeUnits = freeUnits.longValue();
        Long completedTime = ds.getLong("Completed Time");
        Double requestCost = getTotalCost(ds, true);
        LOGGER.log(Level.INFO, "Checking for RequestId :" + requestId + ":::" + freeUnits + ":::" + prevFreeUnits);

        // && binds tighter than ||, so the worklog pass runs when allowance remains and was left
        // untouched, or always when deductOnlyOperHrs is set. Example: 1,000,000 free against
        // 3,600,000 spent returns 0 and leaves the allowance unchanged, so worklogs are priced and
        // each draws on the allowance in turn.
        if((freeUnits.longValue() != 0L) && (prevFreeUnits == freeUnits.longValue()) || deductOnlyOperHrs)
        {
           Connection con = null;
           DataSet dset = null;
           try{
           // Uses its own connection, closed together with its dataset in finally even when
           // pricing throws.
           con = DBUtilities.getInstance().getConnection("Billing RequestDataSource worklog for request");
           SelectQuery sql = getWorkLogQueryForRequest(requestId);
           dset = RelationalAPI.getInstance().executeQuery(sql, con);
           while(dset.next()){
               requestCost = requestCost + getTotalCost(dset, false);
           }
           }
           finally{
               close(dset, con);
           }

        }


        // Adds the request's full time to consumedUnits, whether or not that time was charged.
        consumedUnits = consumedUnits + ds.getLong("Acutal Time Spent");
        Double additonalCost = (Double) ds.getValue("Additional Cost");
        if (additonalCost == null) {
            additonalCost = ZERO_DOUBLE;
        }

        Double totalCost = requestCost + additonalCost;
        // Values are stored as two-decimal strings under localized keys, which must equal the
        // report's field names; here completed time uses the literal key "Completed Time".
        recordPointer.put(bnd.getString("sdp.msp.bill.worklogcost"), roundTwoDecimals(requestCost));
        recordPointer.put(bnd.getString("sdp.puchase.POStatusChange.description"), description);
        recordPointer.put(bnd.getString("sdp.msp.request.worklog.additionalcost"), roundTwoDecimals(additonalCost));
        recordPointer.put(bnd.getString("sdp.common.totalcost"), roundTwoDecimals(totalCost));
        String completedTimeStr = DateTime.longdateToString(completedTime.longValue(), timeFormat);
        recordPointer.put("Completed Time", completedTimeStr);


    }
    SDResourceBundle bnd = null;

    /**
     * Prices one request of a per-incident or fixed plan. Each request counted as billable uses
     * one free unit, and once none remain it is charged FixedCostPerRequest. Example: with 2 free
     * units, the first two counted requests cost 0 and the third costs the fixed amount.
     */
    private void addRecordPointerForIncident() throws Exception {
        Long wId = ds.getLong("Request Id");
        String subject = (String) ds.getValue("Subject");
        String description = GlobalConfigUtil.getInstance().getGlobalConfigValue("Description", "ContractBill");
        setWODetailsInDO(wId, subject);
        description = NotificationStringParser.getInstance().getNotificationString(dob, description);
        Double fixedCostPerRequest = (Double) ds.getValue("FixedCostPerRequest");
        Double addCost = (Double) ds.getValue("Additional Cost");
        // The flag read from the NonBillable column gates both counting and charging; when it is
        // false, the request's worklog cost is 0 and consumedUnits and freeUnits are unchanged.
        Boolean isBillable = ds.getAsBoolean("NonBillable");
        Long completedTime = ds.getLong("Completed Time");
        Double wLogCost = new Double(0);
        if (isBillable) {
            Double consumedUnits = this.consumedUnits;
            this.consumedUnits = this.consumedUnits + 1.0D;
            if (this.freeUnits > 0L) {
                Long freeUnits = this.freeUnits;
                this.freeUnits = this.freeUnits - 1L;
            }
            else {
                wLogCost = fixedCostPerRequest;
            }

        }
        if (addCost == null) {
            addCost = ZERO_DOUBLE;
        }
        recordPointer.put(bnd.getString("sdp.msp.bill.worklogcost"), roundTwoDecimals(wLogCost));
        recordPointer.put(bnd.getString("sdp.puchase.POStatusChange.description"), description);
        recordPointer.put(bnd.getString("sdp.msp.request.worklog.additionalcost"), roundTwoDecimals(addCost));
        // Here completed time is keyed by the localized report column name, unlike in the hourly
        // path.
        recordPointer.put(bnd.getString("sdp.common.totalcost"), roundTwoDecimals(wLogCost + addCost));
        String completedTimeStr = DateTime.longdateToString(completedTime.longValue(), timeFormat);
        recordPointer.put(bnd.getString("sdp.reportcols.mod1.completedtime"), completedTimeStr);
    }
    private DataObject dob = null;

    /**
     * Keeps one DataObject with a single WorkOrder row for the template parser. The first call
     * adds the row and later calls overwrite its id and title in place, so the object holds only
     * the current request.
     */
    private void setWODetailsInDO(Long workOrderId, String subject) throws Exception {
        Row workOrderRow = null;
        if (dob == null) {
            dob = ResourcesUtil.getInstance().constructDataObject();
            workOrderRow = new Row("WorkOrder");
            workOrderRow.set("WORKORDERID", workOrderId);
            workOrderRow.set("TITLE", subject);
            dob.addRow(workOrderRow);
        }
        else {
            workOrderRow = dob.getRow("WorkOrder");
            workOrderRow.set("WORKORDERID", workOrderId);
            workOrderRow.set("TITLE", subject);
            dob.updateRow(workOrderRow);
        }
    }

    /**
     * Advances to the next request that has something to show, opening the connection and main
     * query on first use.
     */
    public boolean next() throws JRException {
        boolean next = true;
        try {
            if (ds == null) {
                conn = DBUtilities.getInstance().getConnection("Connection obtained for Billing-RequestCostDataSource");
                SelectQuery sql = getSelectQuery();
                ds = RelationalAPI.getInstance().executeQuery(sql, conn);
            }
            Double totalCost = 0.0D;
            // A row is returned when its total cost is nonzero or it changed consumedUnits.
            // Example: an incident covered by the allowance totals 0 but raises consumedUnits by
            // 1, so it is returned; a request not counted as billable and with no additional cost
            // is skipped.
            double prevConsumedUnits = consumedUnits;
            // Skip records that add no cost and consume no units
            while (next && totalCost.doubleValue() == 0 && prevConsumedUnits == consumedUnits) {
                next = ds.next();
                if (next) {
                    prevConsumedUnits = consumedUnits;
                    addRecordPointer();
                    String totalCostStr = (String) recordPointer.get(bnd.getString("sdp.common.totalcost"));
                    totalCost = Double.parseDouble(totalCostStr);
                }
            }

            // Resources are released as soon as rows run out, so the getters still return the
            // final totals while the dataset is closed.
            if (!next) {
                close(ds, conn);
            }
            return next;
        }
        catch (Exception ex) {
            // Any failure releases the dataset and connection before it is rethrown as a
            // JRException for the report engine.
            close(ds, conn);
            throw new JRException(ex.getMessage(), ex);
        }
    }

    /**
     * Closes the dataset and the connection in separate try blocks, logging and swallowing each
     * failure, so a failing dataset close still lets the connection be closed; a connection that
     * is already closed is left alone.
     */
    private void close(DataSet dataSet, Connection connection) {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while closing DataSet");
            }
            LOGGER.log(Level.FINE, "Closing the Connection obtained for Billing-RequestCostDataSource");
            try {
                if (connection != null && !connection.isClosed()) {
                    DBUtilities.getInstance().closeConnection(connection);
                }
            }
            catch (Exception ex) {

                LOGGER.log(Level.INFO, "Exception while closing connection");
            }
        

    }

    int m = 0, n = 0;

    /**
     * Converts a stored value to the field's declared class. Long and Double are parsed from the
     * value's text, so "12.50" becomes 12.5. String values pass through revertSpecialCharacters
     * and then replaceVulnarableChar. Other classes and null are returned as they are, and n
     * counts every call, null ones included.
     */
    private Object retValue(Object val, String type) {
        n++;
        if (val == null) {
            return null;
        }
        if ("java.lang.Long".equals(type)) {
            val = Long.parseLong(val.toString());
        }
        else if ("java.lang.Double".equals(type)) {
            val = Double.parseDouble(val.toString());
        }
        else if ("java.lang.String".equals(type)) {
            val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());
            val = StringUtil.getInstance().replaceVulnarableChar(val.toString());
        }
        return val;
    }

    /**
     * Looks up the field by its name in the current record, so a report field whose name matches
     * no key gets null; each lookup is logged at INFO together with the whole record.
     */
    public Object getFieldValue(net.sf.jasperreports.engine.JRField field) throws JRException {
        try {

            String type = field.getValueClassName();
            String name = field.getName();
            LOGGER.log(Level.INFO, "The field description is:" + name + "type is:" + type + ":pointer is:" + recordPointer);

            Object value = recordPointer.get(name);
            return retValue(value, type);
        }
        catch (Exception ex) {
            throw new JRException(ex.getMessage(), ex);
        }
    }

    private Double round(Double d) {
        double doubleValue = d.doubleValue();
        doubleValue = doubleValue * 100.0D;
        long longValue = (long) doubleValue;
        d = new Double(longValue / (long) 100.0D);
        return d;
    }

    /**
     * ZERO_DOUBLE and ZERO_LONG are the zero values tested with equals and used as defaults above.
     */
    public static final Double ZERO_DOUBLE = new Double(0.0D);
    public static final String ZERO_STRING = "0";
    public static final Long ZERO_LONG = new Long(0);
    Double operationalHourCost = new Double(0.0D);
    Double nonOperationalHourCost = new Double(0.0D);
    Double weekendHourCost = new Double(0.0D);
    Double holidayHourCost = new Double(0.0D);
    /**
     * Allowance left to spend: requests on incident-based plans and time on hourly ones. The
     * constructor sets it and priced rows lower it, and none of the deductions shown push it below
     * zero.
     */
    Long freeUnits = 0L;
    Long contractId = null;
    Double fixedHourCost = new Double(0.0D);
    /**
     * Carry-forward and top-up amounts from the map, kept separately for their getters.
     */
    Long carryForwardUnits = 0l;
    Long topUpUnits = 0l;
}
