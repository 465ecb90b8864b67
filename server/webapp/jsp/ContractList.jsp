<%@ page contentType="text/plain; charset=UTF-8" %>page=ContractList
servicePlanList=<% java.util.List items = (java.util.List) request.getAttribute("servicePlanList"); if (items != null) { for (Object item : items) { %><%= ((Object[]) item)[0] %>:<%= ((Object[]) item)[1] %>;<% } } %>
servicePlanType=<% java.util.List types = (java.util.List) request.getAttribute("servicePlanType"); if (types != null) { for (Object item : types) { %><%= ((Object[]) item)[0] %>:<%= ((Object[]) item)[1] %>;<% } } %>
form.currency=${AccountContractForm.currency}
form.roundOffValue=${AccountContractForm.roundOffValue}
