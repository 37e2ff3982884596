/*
 * Answers camera questions by index into the camera2 service's id list: how many cameras there
 * are, whether one faces back, and the first front and back indexes. Each call asks CameraManager
 * again, and a read failure is logged and treated as no camera, giving 0, null or false.
 */
package com.obravex.mediasdk.device;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.obravex.mediasdk.log.AMRTCLogger;

/**
 * Cameras by index, in the order the camera service lists them.
 */
public class AMRTCMediaDeviceManager {
    private static final String TAG = "AMRTCMediaDeviceManager";

    public static int getCameraCount(Context context) {
        try {
            return cameraManager(context).getCameraIdList().length;
        } catch (Exception e) {
            AMRTCLogger.warn(TAG, "camera list not readable: " + e);
            // A failed list read gives 0, so getDefaultCameraIndex loops over nothing and returns
            // the fallbacks.
            return 0;
        }
    }

    /**
     * False for an index with no camera.
     */
    public static boolean isBackCamera(Context context, int index) {
        Integer facing = facing(context, index);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * {front camera index, back camera index}; 1 and 0 where the device has no such camera.
     */
    public static int[] getDefaultCameraIndex(Context context) {
        int[] indexes = {-1, -1};
        int count = getCameraCount(context);
        for (int i = 0; i < count; i++) {
            Integer facing = facing(context, i);
            // Only the first front camera and the first back camera are kept; later ones with the
            // same facing are skipped.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && indexes[0] < 0) {
                indexes[0] = i;
            } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && indexes[1] < 0) {
                indexes[1] = i;
            }
        }
        // For example, front at 1 and back at 0 gives {1, 0}; a device with only a back camera at
        // 0, or with no cameras at all, also gives {1, 0}.
        return new int[]{indexes[0] < 0 ? 1 : indexes[0], indexes[1] < 0 ? 0 : indexes[1]};
    }

    private static Integer facing(Context context, int index) {
        try {
            // The id list is read afresh, so the index is resolved against the current list; an
            // out-of-range index gives null.
            String[] ids = cameraManager(context).getCameraIdList();
            if (index < 0 || index >= ids.length) {
                return null;
            }
            return cameraManager(context).getCameraCharacteristics(ids[index]).get(CameraCharacteristics.LENS_FACING);
        } catch (Exception e) {
            AMRTCLogger.warn(TAG, "camera " + index + " not readable: " + e);
            return null;
        }
    }

    private static CameraManager cameraManager(Context context) {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }
}
