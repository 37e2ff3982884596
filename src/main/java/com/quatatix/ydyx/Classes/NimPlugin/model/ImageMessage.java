/*
 * Plain holder for an image message's type and local path.
 */
package com.quatatix.ydyx.Classes.NimPlugin.model;

public class ImageMessage {
    public String type;
    public String path;
}
