// Stand-in for com.serenegiant UVC camera library (native USB camera access can't run here): called members only.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/** Opens a device the OS has granted (onDeviceOpen on the handler); any other device is cancelled. */
public class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDetach(UsbDevice device);
        void onDeviceOpen(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDeviceClose(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
        void onError(UsbDevice device, USBException e);
    }

    public static class UsbControlBlock {
        private UsbControlBlock() {}
    }

    public static class USBException extends Exception {
        private USBException() {}
    }

    private final Context context;
    private final OnDeviceConnectListener listener;
    private final Handler handler;

    public USBMonitor(Context context, OnDeviceConnectListener listener, Handler handler) {
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * Registers nothing, so onAttach and onDetach are never called.
     */
    public void register() {}

    public void requestPermission(UsbDevice device) {
        // Never asks the user: a device without permission is cancelled at once, where the library
        // would prompt for it.
        boolean granted = context.getSystemService(UsbManager.class).hasPermission(device);
        handler.post(() -> {
            if (granted) listener.onDeviceOpen(device, new UsbControlBlock(), true);
            else listener.onCancel(device);
        });
    }

    public void destroy() {}
}
