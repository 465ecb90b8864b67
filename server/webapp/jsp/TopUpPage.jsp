<%@ page contentType="text/plain; charset=UTF-8" %>page=TopUpPage
TOPUP_PLANS=${TOPUP_PLANS}
UNITS_TO_SHOW=${UNITS_TO_SHOW}
NON_RECHARGEABLE=${NON_RECHARGEABLE}
