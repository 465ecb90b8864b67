<%@ page contentType="text/plain; charset=UTF-8" %>page=DomainList
domainId=${DOMAINID}
selectOrg=${selectOrg}
domainList=${domainList}
