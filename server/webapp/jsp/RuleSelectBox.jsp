<%@ page contentType="text/plain; charset=UTF-8" %>page=RuleSelectBox
criteria=${param.criteria}
itemArrayList=<% java.util.List items = (java.util.List) request.getAttribute("itemArrayList"); if (items != null) { for (Object item : items) { %><%= ((Object[]) item)[0] %>:<%= ((Object[]) item)[1] %>;<% } } %>
