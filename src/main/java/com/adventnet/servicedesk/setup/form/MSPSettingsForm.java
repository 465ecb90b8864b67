/*
 * Adds to SettingsForm fields for worklog and notes options, requester and account association,
 * auto-assign notification lists, OTP login, survey and approval modes, and several display
 * toggles. Every member is a field with a plain getter and setter and no logic. Odd capitalisation
 * in some accessor names decides which bean property names form binding can resolve.
 */
package com.adventnet.servicedesk.setup.form;

public class MSPSettingsForm extends SettingsForm
{
	private String showMSPProblems;
	/**
	 * Exposed through getMETrack and setMETrack; under JavaBeans naming a name starting with two
	 * capitals stays as written, so the bean property is METrack, not meTrack.
	 */
	private String meTrack = null;
	private String notesAddition;
	private String worklogAddition;
	private Boolean enabletopicgroups;
	private String workLogFreezeUpon;
	private String worklogMarkAsBilled;
	private String showDiffHoursBasedOnSLA;
	private String domainBasedRequesterAssociation;
	private String accountAutoAddition;
	private String autoAssignNotification;
	private String autoAssignNotifyList;
	private String selectedAutoAssignNotifyList;
	private String loginSurveyMode;
	private String unknownUsersApproval;	
	private boolean generalTasksAccountMandatory;

	public void setShowMSPProblems(String showMSPProblems)
	{
		this.showMSPProblems = showMSPProblems;
	}

	public String getShowMSPProblems()
	{
		return showMSPProblems;
	}
	public String getMETrack() {
		return this.meTrack;
	}

	public void setMETrack(String meTrack) {
		this.meTrack = meTrack;
	}
	/**
	 * Defaults to the string "true", so the option reads as on until the page sends another value.
	 */
	private String autoFillWorklogStartAndEndTime = "true";

	public void setAutoFillWorklogStartAndEndTime(String autoFillWorklogStartAndEndTime) {
		this.autoFillWorklogStartAndEndTime = autoFillWorklogStartAndEndTime;
	}

	public String getAutoFillWorklogStartAndEndTime() {
		return this.autoFillWorklogStartAndEndTime;
	}
	/**
	 * Starts true, while enabletopicgroups above starts null.
	 */
	private Boolean enableonholdscheduler = true;

	public void setEnableonholdscheduler(Boolean enableonholdscheduler)
	{
		this.enableonholdscheduler = enableonholdscheduler;
	}

	public Boolean getEnableonholdscheduler()
	{
		return this.enableonholdscheduler;
	}
	
	
	/**
	 * Starts as the string "false"; like the other string flags here, the value is kept as text
	 * and never parsed in this class.
	 */
	private String showMSPDomain = "false";
	
	public void setShowMSPDomain(String showMSPDomain) {
		this.showMSPDomain = showMSPDomain;
	}

	public String getShowMSPDomain() {
		return showMSPDomain;
	}
	/**
	 * The lowercase letter after set still yields the bean property notesAddition, so the field
	 * binds as usual; the same holds for worklogAddition, showDiffHoursBasedOnSLA and
	 * unknownUsersApproval.
	 */
	public void setnotesAddition(String notesAddition)
	{
		this.notesAddition = notesAddition;
	}

	public String getnotesAddition()
	{
		return this.notesAddition;
	}
	
 	public void setworklogAddition(String worklogAddition)
	{
		this.worklogAddition = worklogAddition;
	}

	public String getworklogAddition()
	{
		return this.worklogAddition;
	}
 	
 	public void setEnabletopicgroups(Boolean enabletopicgroups)
	{
		this.enabletopicgroups = enabletopicgroups;
	}

	public Boolean getEnabletopicgroups()
	{
		return this.enabletopicgroups;
	}

	public String getWorkLogFreezeUpon() {
		return workLogFreezeUpon;
	}

	public void setWorkLogFreezeUpon(String workLogFreezeUpon) {
		this.workLogFreezeUpon = workLogFreezeUpon;
	}
	
	public String getWorklogMarkAsBilled() {
		return worklogMarkAsBilled;
	}

	public void setWorklogMarkAsBilled(String worklogMarkAsBilled) {
		this.worklogMarkAsBilled = worklogMarkAsBilled;
	}

	public String getshowDiffHoursBasedOnSLA()
	{
		return showDiffHoursBasedOnSLA;
	}

	public void setshowDiffHoursBasedOnSLA(String showDiffHoursBasedOnSLA)
	{
		this.showDiffHoursBasedOnSLA = showDiffHoursBasedOnSLA;
	}
	
	public String getDomainBasedRequesterAssociation() {
		return domainBasedRequesterAssociation;
	}

	public void setDomainBasedRequesterAssociation(String domainBasedRequesterAssociation) {
		this.domainBasedRequesterAssociation = domainBasedRequesterAssociation;
	}
	
	public String getAccountAutoAddition() {
		return accountAutoAddition;
	}

	public void setAccountAutoAddition(String accountAutoAddition) {
		this.accountAutoAddition = accountAutoAddition;
	}
	public String getAutoAssignNotification()
	{
		return autoAssignNotification;
	}

	public void setAutoAssignNotification(String autoAssignNotification)
	{
		this.autoAssignNotification = autoAssignNotification;
	}
	
	public String getAutoAssignNotifyList()
	{
		return autoAssignNotifyList;
	}

	public void setAutoAssignNotifyList(String autoAssignNotifyList)
	{
		this.autoAssignNotifyList = autoAssignNotifyList;
	}
	
	public String getSelectedAutoAssignNotifyList()
	{
		return selectedAutoAssignNotifyList;
	}

	public void setSelectedAutoAssignNotifyList(String selectedAutoAssignNotifyList)
	{
		this.selectedAutoAssignNotifyList = selectedAutoAssignNotifyList;
	}
	public void setEnableOTPLogin(String enableOTPLogin) {
		this.enableOTPLogin = enableOTPLogin;
	}

	public String getEnableOTPLogin() {
		return this.enableOTPLogin;
	}

	/**
	 * Declared after its accessors, which Java allows; it starts null, as does sendOptionOTP.
	 */
	private String enableOTPLogin;

	public void setSendOptionOTP(String sendOptionOTP) {
		this.sendOptionOTP = sendOptionOTP;
	}

	public String getSendOptionOTP() {
		return this.sendOptionOTP;
	}
	
	private String sendOptionOTP;
	
	/**
	 * A primitive boolean defaulting to false, read through a get-prefixed accessor rather than an
	 * is-prefixed one.
	 */
	private boolean hideReqCreateForSalesRep = false;
	
	public void setHideReqCreateForSalesRep(boolean hideReqCreateForSalesRep) {
		this.hideReqCreateForSalesRep = hideReqCreateForSalesRep;
	}

	public boolean getHideReqCreateForSalesRep() {
		return hideReqCreateForSalesRep;
	}
	
	public void setLoginSurveyMode(String loginSurveyMode) {
		this.loginSurveyMode = loginSurveyMode;
	}
	
	/**
	 * Getter getloginSurveyMode and setter setLoginSurveyMode both reduce to the property
	 * loginSurveyMode, so the pair still matches.
	 */
	public String getloginSurveyMode() {
		return loginSurveyMode;
	}
	public void setunknownUsersApproval(String unknownUsersApproval) {
		this.unknownUsersApproval = unknownUsersApproval;
	}
	
	public String getunknownUsersApproval() {
		return unknownUsersApproval;
	}
	
	/**
	 * A primitive boolean, so it defaults to false and a missing value never reads back as null.
	 */
	public boolean getGeneralTasksAccountMandatory() {
		return this.generalTasksAccountMandatory;
	}
	
	public void setGeneralTasksAccountMandatory(boolean generalTasksAccountMandatory) {
		this.generalTasksAccountMandatory = generalTasksAccountMandatory;
	}
	
}
