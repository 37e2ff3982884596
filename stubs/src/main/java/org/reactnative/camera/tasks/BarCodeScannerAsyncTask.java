/*
 * Stand-in for react-native-camera's BarCodeScannerAsyncTask (npm only, pre-AndroidX): decodes one frame's luminance
 * plane (the first width*height bytes of an I420/NV21 frame) with the caller's zxing reader in the background, then on
 * the main thread hands a found code to the delegate and tells it the task completed, as react-native-camera does.
 */
package org.reactnative.camera.tasks;

import android.os.AsyncTask;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarCodeScannerAsyncTask extends AsyncTask<Void, Void, Result> {

    private final BarCodeScannerAsyncTaskDelegate mDelegate;
    private final MultiFormatReader mMultiFormatReader;
    private final byte[] mImageData;
    private final int mWidth;
    private final int mHeight;

    public BarCodeScannerAsyncTask(BarCodeScannerAsyncTaskDelegate delegate, MultiFormatReader multiFormatReader,
                                   byte[] imageData, int width, int height) {
        mDelegate = delegate;
        mMultiFormatReader = multiFormatReader;
        mImageData = imageData;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Result doInBackground(Void... ignored) {
        if (isCancelled() || mDelegate == null) {
            return null;
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(mImageData, mWidth, mHeight, 0, 0,
                    mWidth, mHeight, false);
            return mMultiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result != null) {
            mDelegate.onBarCodeRead(result);
        }
        mDelegate.onBarCodeScanningTaskCompleted();
    }
}
