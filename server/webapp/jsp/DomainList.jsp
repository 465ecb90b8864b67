<%@ page contentType="text/plain; charset=UTF-8" %>page=DomainList
domainId=${domainId}
selectOrg=${selectOrg}
domainList=${domainList}
