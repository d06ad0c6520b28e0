// Stand-in for the Leidian (LD) game SDK: the role reported on entering the game.
package com.ld.sdk.core.bean;

public class GameRoleInfo {
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleType;
    public String level;
    public String money;
    public String partyName;
    public int powerNum;
    public int vipLevel;
}
