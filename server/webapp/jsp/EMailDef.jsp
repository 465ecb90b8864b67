<%@ page contentType="text/plain; charset=UTF-8" %>page=EMailDef
tabName=${tabName}
form.accountId=${MSPEMailDefForm.accountId}
form.mailType=${MSPEMailDefForm.mailType}
form.outgoingMailOption=${MSPEMailDefForm.outgoingMailOption}
smtpAuth=${smtpAuth}
OauthInitUri=${OauthInitUri}
editEmailForm=${editEmailForm}
successAlert=${successAlert}
failureMessages=${failureMessages}
