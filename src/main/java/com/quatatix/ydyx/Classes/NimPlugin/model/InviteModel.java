/*
 * Plain holder for two name strings, inviteName and addManagerName.
 */
package com.quatatix.ydyx.Classes.NimPlugin.model;

public class InviteModel {
    public String inviteName;
    public String addManagerName;
}
