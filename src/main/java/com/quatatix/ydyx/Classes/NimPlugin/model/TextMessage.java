/*
 * Plain holder for a text message's type and text body.
 */
package com.quatatix.ydyx.Classes.NimPlugin.model;

public class TextMessage {
	public String type;
    public String text;
}
