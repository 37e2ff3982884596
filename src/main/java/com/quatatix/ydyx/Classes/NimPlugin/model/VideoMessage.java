/*
 * Plain holder for a video message's type, duration and path.
 */
package com.quatatix.ydyx.Classes.NimPlugin.model;

public class VideoMessage {
    public String type;
    public long duration;
    public String path;
}
