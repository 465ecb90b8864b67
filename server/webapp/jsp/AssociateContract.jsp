<%@ page contentType="text/plain; charset=UTF-8" %>page=AssociateContract
form.woId=${AssociateContractForm.woId}
form.convertWorklogs=${AssociateContractForm.convertWorklogs}
form.nonBillable=${AssociateContractForm.nonBillable}
form.markRequestAsNonBillable=${AssociateContractForm.markRequestAsNonBillable}
contractList=<% java.util.List items = (java.util.List) request.getAttribute("contractList"); if (items != null) { for (Object item : items) { %><%= ((Object[]) item)[0] %>:<%= ((Object[]) item)[1] %>;<% } } %>
hourlyContractsList=${hourlyContractsList}
fixedChargeContractsList=${fixedChargeContractsList}
currentContractId=${currentContractId}
noWorkLogs=${noWorkLogs}
