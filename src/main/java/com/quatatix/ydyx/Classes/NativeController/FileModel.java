/*
 * Plain holder for a picked file's size, path and upload time; Gson turns it into JSON for JS
 * events.
 */
package com.quatatix.ydyx.Classes.NativeController;

public class FileModel {
    public String fileSize;
    public String filePath;
    public String fileUploadTime;

}
