<%@ page contentType="text/plain; charset=UTF-8" %>page=AccountList
title=${viewTitle}
<% com.adventnet.persistence.DataObject rows = (com.adventnet.persistence.DataObject) request.getAttribute("viewData"); java.util.Iterator it = rows.getRows("AccountDefinition"); while (it.hasNext()) { com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) it.next(); %>row=<%= row.get("ORG_ID") %>:<%= row.get("ORG_NAME") %>
<% } %>
