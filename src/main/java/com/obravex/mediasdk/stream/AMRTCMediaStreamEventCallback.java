/*
 * Declares the callback a media stream reports to: its state changes and the camera events listed
 * in CameraEvent.
 */
package com.obravex.mediasdk.stream;

/**
 * 流事件回调
 */
public interface AMRTCMediaStreamEventCallback {

    enum CameraEvent {
        CameraError,
        CameraDisconnected,
        CameraFreezed,
        CameraOpening,
        FirstFrameAvailable,
        CameraClosed
    }

    void onMediaStreamChange(AMRTCMediaStream stream, AMRTCMediaStreamState phase);

    void onCameraEvent(CameraEvent cameraEvent);
}
