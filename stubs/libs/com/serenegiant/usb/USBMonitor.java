// Stand-in for com.serenegiant UVC camera library (native USB camera access can't run here): called members only.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

/** No device is ever opened, so the listener is never called. */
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

    public USBMonitor(Context context, OnDeviceConnectListener listener, Handler handler) {}

    public void register() {}

    public void requestPermission(UsbDevice device) {}

    public void destroy() {}
}
