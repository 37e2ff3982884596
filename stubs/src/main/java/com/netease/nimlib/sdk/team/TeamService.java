/*
 * The service works directly on the server's team and member maps. dismissTeam removes both
 * entries at once, and queryMemberList hands back a copy of the member list, so changes a caller
 * makes to it do not reach the server.
 */
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimConnection;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the NetEase NIM SDK stand-in (see NimServer): the account's teams and their members. Failures: 1000 not
 * logged in, 803 no such team, 802 only the team's creator may dismiss it.
 */
public class TeamService {
    private final NimConnection client;

    public TeamService(NimConnection client) {
        this.client = client;
    }

    public InvocationFuture<List<Team>> queryTeamList() {
        List<Team> mine = new ArrayList<>();
        for (Team team : client.server.teams.values()) {
            for (TeamMember member : client.server.members.get(team.getId())) {
                if (member.getAccount().equals(client.account)) mine.add(team);
            }
        }
        return InvocationFuture.done(mine);
    }

    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        List<TeamMember> members = client.server.members.get(teamId);
        return members == null ? InvocationFuture.failed(803) : InvocationFuture.done(new ArrayList<>(members));
    }

    public InvocationFuture<Void> dismissTeam(String teamId) {
        if (!client.online()) return InvocationFuture.failed(1000);
        Team team = client.server.teams.get(teamId);
        if (team == null) return InvocationFuture.failed(803);
        if (!team.getCreator().equals(client.account)) return InvocationFuture.failed(802);
        client.server.teams.remove(teamId);
        client.server.members.remove(teamId);
        return InvocationFuture.done(null);
    }
}
