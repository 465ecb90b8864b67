// Stand-in for the help desk platform's SiteDefForm: only the members this code calls.
package com.adventnet.servicedesk.setup.form;

/** A site as the site form gives it: its name, region, description and which settings it refers from the defaults. */
public class SiteDefForm {
    private String siteName;
    private String region;
    private String description;
    private String operationalHoursSetting;
    private String holidaysSetting;
    private String assocTechSetting;
    private String groupsSetting;
    private String departmentsSetting;
    private String slaSetting;

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperationalHoursSetting() {
        return operationalHoursSetting;
    }

    public void setOperationalHoursSetting(String operationalHoursSetting) {
        this.operationalHoursSetting = operationalHoursSetting;
    }

    public String getHolidaysSetting() {
        return holidaysSetting;
    }

    public void setHolidaysSetting(String holidaysSetting) {
        this.holidaysSetting = holidaysSetting;
    }

    public String getAssocTechSetting() {
        return assocTechSetting;
    }

    public void setAssocTechSetting(String assocTechSetting) {
        this.assocTechSetting = assocTechSetting;
    }

    public String getGroupsSetting() {
        return groupsSetting;
    }

    public void setGroupsSetting(String groupsSetting) {
        this.groupsSetting = groupsSetting;
    }

    public String getDepartmentsSetting() {
        return departmentsSetting;
    }

    public void setDepartmentsSetting(String departmentsSetting) {
        this.departmentsSetting = departmentsSetting;
    }

    public String getSlaSetting() {
        return slaSetting;
    }

    public void setSlaSetting(String slaSetting) {
        this.slaSetting = slaSetting;
    }
}
