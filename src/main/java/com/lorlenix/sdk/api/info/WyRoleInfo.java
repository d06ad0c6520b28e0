/*
 * A plain mutable holder without Parcelable support, so unlike UserInfo and WyPayInfo it cannot go
 * into an Intent or Bundle as it is. All six fields start null.
 */
package com.lorlenix.sdk.api.info;

/**
 * The game role reported on select server, enter game, create role and level up.
 */
public class WyRoleInfo {

    private String uid;
    private String gameServerId;
    private String gameServerName;
    private String roleLev;
    private String roleName;
    private String roleId;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public void setGameServerId(String gameServerId) {
        this.gameServerId = gameServerId;
    }

    public String getGameServerName() {
        return gameServerName;
    }

    public void setGameServerName(String gameServerName) {
        this.gameServerName = gameServerName;
    }

    public String getRoleLev() {
        return roleLev;
    }

    /**
     * The level is kept as text, so any numeric comparison has to parse it first.
     */
    public void setRoleLev(String roleLev) {
        this.roleLev = roleLev;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
