<%@ page contentType="text/plain; charset=UTF-8" %>page=AccountContractPage
form.itemID=${AccountContractForm.itemID}
form.accountName=${AccountContractForm.accountName}
form.contractName=${AccountContractForm.contractName}
form.contractNo=${AccountContractForm.contractNo}
form.servicePlanId=${AccountContractForm.servicePlanId}
form.servicePlanName=${AccountContractForm.servicePlanName}
form.startDate=${AccountContractForm.startDate}
form.expiryDate=${AccountContractForm.expiryDate}
form.closedDate=${AccountContractForm.closedDate}
form.currency=${AccountContractForm.currency}
form.allowance=${AccountContractForm.allowance}
form.baseCharge=${AccountContractForm.baseCharge}
form.preExpiryDays=${AccountContractForm.preExpiryDays}
form.preExpiryEmail=${AccountContractForm.preExpiryEmail}
form.postExpiryDays=${AccountContractForm.postExpiryDays}
form.selectedTax=${AccountContractForm.selectedTax}
form.accountDefaultContract=${AccountContractForm.accountDefaultContract}
form.renewedContractId=${AccountContractForm.renewedContractId}
techniciansSelect2Data=${techniciansSelect2Data}
successMessages=${successMessages}
failureMessages=${failureMessages}
servicePlanList=<% java.util.List items = (java.util.List) request.getAttribute("servicePlanList"); if (items != null) { for (Object item : items) { %><%= ((Object[]) item)[0] %>:<%= ((Object[]) item)[1] %>;<% } } %>
availableTaxNames=${availableTaxNames}
isExpiredCont=${isExpiredCont}
