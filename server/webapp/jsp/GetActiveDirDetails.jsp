<%@ page contentType="text/plain; charset=UTF-8" %>page=GetActiveDirDetails
orgList=${orgList}
selectOrg=${selectOrg}
domainList=${domainList}
selectDomain=${selectDomain}
persistentAccountId=${sessionScope.persistentAccountId}
importDomain=${importDomain}
importOUs=${importOUs}
failureMessages=${failureMessages}
