<%@ page contentType="text/plain; charset=UTF-8" %>page=WorkOrderEdit
form.workOrderID=${WorkOrderForm.workOrderID}
form.accountID=${WorkOrderForm.accountID}
form.accountName=${WorkOrderForm.accountName}
form.reqID=${WorkOrderForm.reqID}
form.siteID=${WorkOrderForm.siteID}
woID=${woID}
siteArrayList=<% java.util.List sites = (java.util.List) request.getAttribute("siteArrayList"); if (sites != null) { for (Object site : sites) { %><%= ((Object[]) site)[0] %>:<%= ((Object[]) site)[1] %>;<% } } %>
siteId=${siteId}
reqTemplate=${reqTemplate}
changeAccount=${changeAccount}
showContractDetails=${showContractDetails}
failureMessages=${failureMessages}
