<%@ page contentType="text/plain; charset=UTF-8" %>page=ImportLdapUser
module=${module}
ACCOUNTID=${ACCOUNTID}
selectAccountName=${selectAccountName}
form.accountName=${ImportLdapUserForm.accountName}
