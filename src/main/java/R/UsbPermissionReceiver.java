/*
 * Receives the permission broadcast that UsbLink.requestPermission registers it for and, when that
 * action arrives, unregisters itself through the link's context and receiver field, so each
 * registration lasts for one reply.
 */
package R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

final class UsbPermissionReceiver extends BroadcastReceiver {
	private UsbLink link;


	UsbPermissionReceiver(UsbLink usbLink) {
		link = usbLink;
	}


	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("com.example.port.android.USB_PERMISSION".equals(intent.getAction())) {
			intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
			link.context.unregisterReceiver(link.permissionReceiver);
		}
	}
}
