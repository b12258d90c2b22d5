package com.galravo.rtc2.entity;

/**
 * One user of the room: the role it plays (1 agent, 2 policyholder, 3 insured), its name and
 * address, and situation, the roles (digits, comma separated) this user's picture shows.
 */
public class RoleInfo {
    private int roleType;
    private String roleName;
    private String address;
    private boolean need2Locate;
    private String situation;

    public int getRoleType() {
        return roleType;
    }

    public RoleInfo setRoleType(int roleType) {
        this.roleType = roleType;
        return this;
    }

    /**
     * 1 营销员, 2 投保人, any other role 被保险人.
     */
    public String getRoleTypeName() {
        if (roleType == 1) {
            return "营销员";
        } else if (roleType == 2) {
            return "投保人";
        }
        return "被保险人";
    }

    public String getRoleName() {
        return roleName;
    }

    public RoleInfo setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public RoleInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public boolean isNeed2Locate() {
        return need2Locate;
    }

    public RoleInfo setNeed2Locate(boolean need2Locate) {
        this.need2Locate = need2Locate;
        return this;
    }

    public String getSituation() {
        return situation;
    }

    public RoleInfo setSituation(String situation) {
        this.situation = situation;
        return this;
    }
}
