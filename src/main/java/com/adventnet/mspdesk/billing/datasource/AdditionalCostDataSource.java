/*
 * Builds a JasperReports data source listing the additional request charges of one contract within
 * a time window. The constructor reads the window, contract id, bill id and service plan from a
 * parameter map, then at once builds and runs a query; each AddRequestCharges row becomes a
 * three-item list of work order id, description and rounded amount in totList. Jasper then calls
 * next() and getFieldValue(): next() only counts rows, while getFieldValue() walks totList with
 * its own rowIndex and colIndex cursors. The report must therefore ask for fields in the list's
 * order, one read per item.
 */
package com.adventnet.mspdesk.billing.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class AdditionalCostDataSource implements JRDataSource {

    /**
     * Each entry is an ArrayList of [work order id as Long, description as String, amount as
     * Double].
     */
    ArrayList totList = new ArrayList();
    /**
     * listSize counts rows granted by next() and is separate from the rowIndex/colIndex cursors
     * that getFieldValue() moves.
     */
    int listSize = 0;
    /**
     * startTime and endTime are epoch milliseconds used as strict (exclusive) bounds in the query.
     */
    long startTime = 0;
    long endTime = 0;
    int rowIndex = 0;
    int colIndex = 0;
    Long contractID;
    Long billId;
    boolean considerBillingStatus;
    ServicePlanDetails spDetails = null;
    String planType = null;
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.mspdesk.billing.AdditionalCostDataSource");

    /**
     * The query runs inside the constructor, so totList is full before Jasper calls next().
     */
    public AdditionalCostDataSource(HashMap map) throws Exception{
        if (map != null && map.get("fromdate") != null && map.get("todate") != null) {
                startTime = (Long) map.get("fromdate");
                endTime = (Long) map.get("todate");
            }
            else{
            // The default window ends now and starts one month back plus a day, at the same time
            // of day: run on 15 March, it starts on 16 February.
            GregorianCalendar requestTime = new GregorianCalendar(Locale.US);
            endTime = System.currentTimeMillis();
            requestTime.setTimeInMillis(endTime);
            requestTime.add(Calendar.MONTH, -1);
            requestTime.add(Calendar.DATE, 1);
            startTime = requestTime.getTimeInMillis();
        }
        // Any non-null MANUAL_BILL value switches the query to the manual-billing criteria.
        considerBillingStatus=true;
        if(map.get("MANUAL_BILL")!= null){
            considerBillingStatus=false;
        }
        contractID = (Long) map.get("CONTRACTID");
        billId = (Long) map.get("BILL_ID");
        // When no plan is given, planType stays null, "Charge Per Hour".equalsIgnoreCase(null) is
        // false, and the job sheet criterion applies.
        spDetails = (ServicePlanDetails) map.get("SERVICEPLAN");
        if(spDetails!=null){
            planType = spDetails.getPlanType();
        }
        calculateAddCostReport();
    }
    
    private void calculateAddCostReport() throws Exception{
        SelectQuery addCost = getAdditionalCostsql();
        DataObject addCostDO = ResourcesUtil.getInstance().get(addCost);
        Iterator it = addCostDO.getRows("AddRequestCharges");
        while(it.hasNext()){
            ArrayList al = new ArrayList();
            Row addCostRow = (Row)it.next();
            Long rcId = Long.parseLong(addCostRow.get("REQUESTCHARGEID").toString());
            // The work order id is found within the same DataObject by matching
            // WorkOrderToCharge.CHARGEID to this charge's REQUESTCHARGEID, the same equality that
            // join6 uses.
            Long wId = Long.parseLong(addCostDO.getValue("WorkOrder","WORKORDERID", new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), rcId, QueryConstants.EQUAL)).toString());
            String desc = addCostRow.get("DESCRIPTION").toString();
            Long quantity = Long.parseLong(addCostRow.get("QUANTITY").toString());
            Double price = Double.parseDouble(addCostRow.get("PRICE").toString());
            // For example, quantity 7 at price 1.333 gives 9.331, which roundTwoDecimals turns
            // into 9.33.
            Double amount = quantity*price;
            // The order of these adds fixes the order in which getFieldValue() returns the row's
            // values.
            al.add(wId);
            al.add(desc);
            al.add(roundTwoDecimals(amount));
            totList.add(al);
        }
    }

    /**
     * Converts a value to the class the Jasper field declares and advances colIndex, so the next
     * call reads the following item; values of any other class are returned unchanged.
     */
    private Object retValue(Object val, String type){
        colIndex++;

        if ("java.lang.Long".equals(type)) {
            val = Long.parseLong(val.toString());
        } else if ("java.lang.Double".equals(type)) {
            val = Double.parseDouble(val.toString());
        } else if ("java.lang.String".equals(type)) {
            // Special characters are first reverted, then passed through replaceVulnarableChar;
            // the second step works on the output of the first.
            val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());
            val =StringUtil.getInstance().replaceVulnarableChar(val.toString());
        }
        return val;
    }
    @Override
    public boolean next() throws JRException{
        // Only the count matters here; the cursors that pick values move in getFieldValue().
        int size = totList.size();
        boolean hasRow = false;
        if (listSize < size) {
            listSize++;
            hasRow = true;
        }
        return hasRow;
    }
    @Override
    public Object getFieldValue(JRField field) throws JRException{
        String type = field.getValueClassName();
        // Once a row's three items are used, colIndex is 3, so the loop moves to the next row and
        // resets colIndex to 0. The fourth call thus returns item 0 of row 1, and null comes back
        // after the last row.
        while (rowIndex < totList.size()) {
            ArrayList resList = (ArrayList) totList.get(rowIndex);
            if(colIndex < resList.size()){
                return retValue(resList.get(colIndex), type);
            }
            rowIndex++;
            colIndex = 0;
        }
        return null;
    }
    /**
     * "#.##" keeps at most two decimals and drops trailing zeros, so 10.50 becomes 10.5. US
     * symbols make the decimal separator '.', which Double.parseDouble can read whatever the
     * default locale.
     */
    private Double roundTwoDecimals(Double number) {
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.parseDouble(df.format(number));

    }
    
        
    private SelectQuery getAdditionalCostsql() throws QueryConstructionException,Exception {

        // The three left joins reach the account and contract tables without dropping work orders.
        // The inner joins keep only work orders that have a charge, a state, a ChargesTable row, a
        // WorklogToContract link and a billing status.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            String[] baseTblCol1 = {"WORKORDERID"};
            String[] refTblCol1 = {"WORKORDERID"};
            Join join1 = new Join("WorkOrder", "WorkOrderAccountMapping",
                    baseTblCol1, refTblCol1, Join.LEFT_JOIN);
            String[] baseTblCol2 = {"ACCOUNTID"};
            String[] refTblCol2 = {"ORG_ID"};
            Join join2 = new Join("WorkOrderAccountMapping", "AccountDefinition",
                    baseTblCol2, refTblCol2, Join.LEFT_JOIN);
            String[] baseTblCol3 = {"ORG_ID"};
            String[] refTblCol3 = {"ACCOUNTID"};
            Join join3 = new Join("AccountDefinition", "AccountContract",
                    baseTblCol3, refTblCol3, Join.LEFT_JOIN);
            String[] baseTblCol4 = {"WORKORDERID"};
            String[] refTblCol4 = {"WORKORDERID"};
            Join join4 = new Join("WorkOrder", "WorkOrderToCharge",
                    baseTblCol4, refTblCol4, Join.INNER_JOIN);
            String[] baseTblCol6 = {"CHARGEID"};
            String[] refTblCol6 = {"REQUESTCHARGEID"};
            Join join6 = new Join("WorkOrderToCharge", "AddRequestCharges",
                    baseTblCol6, refTblCol6, Join.INNER_JOIN);
            String[] baseTblCol7 = {"WORKORDERID"};
            String[] refTblCol7 = {"WORKORDERID"};
            Join join7 = new Join("WorkOrder", "WorkOrderStates",
                    baseTblCol7, refTblCol7, Join.INNER_JOIN);
            String[] baseTblCol8 = {"CHARGEID"};
            String[] refTblCol8 = {"CHARGEID"};
            Join join8 = new Join("WorkOrderToCharge", "ChargesTable",
                    baseTblCol8, refTblCol8, Join.INNER_JOIN);
            String[] baseTblCol9 = {"CHARGEID"};
            String[] refTblCol9 = {"CHARGEID"};
            Join join9 = new Join("ChargesTable", "WorklogToContract",
                    baseTblCol9, refTblCol9, Join.INNER_JOIN);
         Join join10 = new Join("AddRequestCharges", "WorklogBillingStatus",
                    new String[] {"REQUESTCHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN);
           // The left join keeps work orders that have no job sheet confirmation, which the null
           // criterion below depends on.
           Join join11 = new Join("WorkOrder", "WOJobSheetConfirmation",
                    new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
            sql.addJoin(join1);
            sql.addJoin(join2);
            sql.addJoin(join3);
            sql.addJoin(join4);                    
            sql.addJoin(join6);
            sql.addJoin(join7);
            sql.addJoin(join8);
            sql.addJoin(join9);
            sql.addJoin(join10);
            sql.addJoin(join11);
                sql.addSelectColumn(new Column("WorkOrder", "WORKORDERID", "RequestId"));
                sql.addSelectColumn(new Column("WorkOrderToCharge", "CHARGEID"));
                sql.addSelectColumn(new Column("WorkOrderToCharge", "WORKORDERID"));
                sql.addSelectColumn(new Column("AddRequestCharges", "REQUESTCHARGEID"));
                sql.addSelectColumn(new Column("AddRequestCharges", "ADDREQUESTCHARGEID"));
                sql.addSelectColumn(new Column("AddRequestCharges", "DESCRIPTION", "Description"));
                sql.addSelectColumn(new Column("AddRequestCharges", "QUANTITY", "Quantity"));
                sql.addSelectColumn(new Column("AddRequestCharges", "PRICE", "Price"));
                Criteria jobSheetCrit = null;
                    //the job sheet criterion applies to every plan type except charge per hour
                if(!"Charge Per Hour".equalsIgnoreCase(planType)){
                    // The criterion is on the left-joined confirmation column being null.
                    jobSheetCrit = new Criteria(Column.getColumn("WOJobSheetConfirmation", "WORKORDERID"), null, QueryConstants.EQUAL);
                }
                 Criteria billCrit = null;
               // Normally only unbilled charges are listed; with a bill id, charges already billed
               // under that same bill are also included.
               if(considerBillingStatus){
                     billCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), MSPBillingUtil.NOT_BILLED, QueryConstants.EQUAL);
                     if(billId!=null){
                           Criteria billIdCrit = new Criteria(new Column("WorklogBillingStatus", "BILLINGSTATUS"), MSPBillingUtil.BILLED, QueryConstants.EQUAL);
                           billIdCrit = billIdCrit.and(new Criteria(new Column("WorklogBillingStatus", "BILLID"), billId, QueryConstants.EQUAL));
                           billCrit = billCrit.or(billIdCrit);
                      }
               }
                else{
                  // In manual billing, charges are listed when they are unbilled or were billed
                  // through the mode returned for "Contract".
                  billCrit = new Criteria(Column.getColumn("WorklogBillingStatus", "BILLINGSTATUS"), MSPBillingUtil.NOT_BILLED, QueryConstants.EQUAL);
                  billCrit = billCrit.or(new Criteria(Column.getColumn("WorklogBillingStatus", "BILLEDTHROUGH"), MSPBillingUtil.getInstance().getworklogBillingMode("Contract"), QueryConstants.EQUAL));
               }
                HashMap reqCostMap = MSPThreadLocal.get(); 
                // MSPThreadLocal must already hold a map with key "1"; a value of 0 means no
                // account was given, so the contract's account is used.
                Long accId = Long.parseLong(reqCostMap.get("1").toString());
                if (accId.equals(0L)) {
                    accId = MSPBillingUtil.getInstance().getAccountIdFromContId(contractID);
                }
                Criteria crit = new Criteria(new Column("AccountDefinition", "ORG_ID"), accId, QueryConstants.EQUAL);
                Criteria cri1 = null;
              // For contracts with billUnclosed set, the window is tested on the charge's creation
              // time whatever the request's state. Otherwise it is tested on the completion time,
              // and only Closed requests count.
              if(contractID!=null && MSPBillingUtil.getInstance().billUnclosed(contractID)){
                  cri1 = new Criteria(new Column("ChargesTable", "CREATEDTIME"), startTime, QueryConstants.GREATER_THAN);
                  cri1 = cri1.and(new Criteria(new Column("ChargesTable", "CREATEDTIME"), endTime, QueryConstants.LESS_THAN));
              }else{
                cri1 = new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), startTime, QueryConstants.GREATER_THAN);
                cri1 = cri1.and(new Criteria(new Column("WorkOrder", "COMPLETEDTIME"), endTime, QueryConstants.LESS_THAN));              
                  cri1 = cri1.and(new Criteria(new Column("WorkOrderStates", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), QueryConstants.EQUAL));
              }
                        // Charges must be logged against this contract and belong to parent work
                        // orders.
                        cri1 = cri1.and(new Criteria(new Column("WorklogToContract", "CONTRACTID"), contractID, QueryConstants.EQUAL));
                        cri1 = cri1.and(new Criteria(new Column("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
                         // This repeats the test at the top, so jobSheetCrit is non-null whenever
                         // it is added here.
                         if(!"Charge Per Hour".equalsIgnoreCase(planType)){
                             cri1 = cri1.and(jobSheetCrit);
                         }
                        // billCrit is always set by one of the two branches above.
                        cri1 = cri1.and(billCrit);
            crit = crit.and(cri1);
            sql.setCriteria(crit);
        
        // Sorting by work order id keeps each request's charges together in totList.
        sql.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), Boolean.TRUE));
         // The full SQL is logged at INFO level each time a data source is built.
         LOGGER.log(Level.INFO, "THE SELECT QUERY in getAdditionalCostsql method:::::" + RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;

    }

    

}
