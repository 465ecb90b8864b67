<%@ page contentType="text/plain; charset=UTF-8" %>page=SearchItem
criteria=${SearchItemForm.criteria}
itemArrayList=${itemArrayList}
