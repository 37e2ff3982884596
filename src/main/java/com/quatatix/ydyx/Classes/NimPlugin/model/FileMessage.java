/*
 * Plain holder for a file message's type, duration and path.
 */
package com.quatatix.ydyx.Classes.NimPlugin.model;

public class FileMessage {
    public String type;
    public long duration;
    public String path;
}
