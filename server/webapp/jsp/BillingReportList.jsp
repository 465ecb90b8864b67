<%@ page contentType="text/plain; charset=UTF-8" %>page=BillingReportList
tabName=${tabName}
userPref=${userPref}
defaultViews=${defaultViews}
viewName=${viewName}
mod_ID=${mod_ID}
form.accountName=${BillingReportForm.accountName}
form.contractName=${BillingReportForm.contractName}
form.billAmount=${BillingReportForm.billAmount}
form.billPaid=${BillingReportForm.billPaid}
successMessages=${successMessages}
failureMessages=${failureMessages}
