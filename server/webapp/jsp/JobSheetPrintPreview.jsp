<%@ page contentType="text/html; charset=UTF-8" %><%-- The job sheet of the requests, as the action filled it; notClosedReq: the requests left out as still pending. --%>
<div id="notClosedReq">${notClosedReq}</div>
${PrintPreview}
