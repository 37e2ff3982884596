/*
 * Exposes image compression to React Native JavaScript under the name "ImageCompress". It passes
 * the image path and target width to ImageUtils.setImage along with the app context. It then
 * reports back through the JS callback, sending either the returned path or a fixed error message
 * when null comes back.
 */
package com.quatatix.ydyx.Classes.ImageCompress;

import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.quatatix.ydyx.Classes.utils.ImageUtils;

import java.util.ArrayList;

public class ImageCompressModule extends ReactContextBaseJavaModule {


    private Context context;
    private ArrayList<String> mImgPaths = new ArrayList<>();
    private String[] imgPaths;
    private int tagWidth;
    private Callback callBack;

    public ImageCompressModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "ImageCompress";
    }

    @ReactMethod
    public void imageCompress(final String imagePath,
                              int desWidth,
                              Callback onCompressCallback){
        // The latest width and callback are kept in fields, but the compression below reads the
        // parameters directly.
        tagWidth = desWidth;
        callBack = onCompressCallback;
        String path = ImageUtils.setImage(context, imagePath, desWidth);
        if(path == null){
            onCompressCallback.invoke("图片压缩失败");
        }else{
            onCompressCallback.invoke(path);
        }

    }

}
