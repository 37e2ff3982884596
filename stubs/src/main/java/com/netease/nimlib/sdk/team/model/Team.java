package com.netease.nimlib.sdk.team.model;

import java.util.List;

/** Part of the NetEase NIM SDK stand-in (see NimServer): a team, as the server's data file describes it. */
public class Team {
    private final String id;
    private final String name;
    private final String icon;
    private final String creator;
    private final List<TeamMember> members;

    public Team(String id, String name, String icon, String creator, List<TeamMember> members) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.creator = creator;
        this.members = members;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getCreator() {
        return creator;
    }

    public int getMemberCount() {
        return members.size();
    }
}
