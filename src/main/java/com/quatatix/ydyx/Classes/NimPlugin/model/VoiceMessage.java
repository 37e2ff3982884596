/*
 * Plain holder for a voice message's type, duration and path.
 */
package com.quatatix.ydyx.Classes.NimPlugin.model;

public class VoiceMessage {
	public String type;
    public long duration;
    public String path;
}
