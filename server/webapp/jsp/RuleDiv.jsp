<%@ page contentType="text/plain; charset=UTF-8" %>page=RuleDiv
values=${values}
itemArrayList=<% java.util.List items = (java.util.List) request.getAttribute("itemArrayList"); if (items != null) { for (Object item : items) { %><%= ((Object[]) item)[0] %>:<%= ((Object[]) item)[1] %>;<% } } %>
