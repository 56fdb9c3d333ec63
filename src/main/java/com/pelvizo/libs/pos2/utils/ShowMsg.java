package com.pelvizo.libs.pos2.utils;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Message dialogs about the printer: an error of a printer call, and the state and battery that the
 * printer reports (as the hex code it sends).
 */
public class ShowMsg {

	public static void showException(Exception e, String method, Context ctx) {
		show("Chyba tiskárny", method + ": " + e.getMessage(), ctx);
	}

	public static void showStatusChangeEvent(String deviceName, int status, Context ctx) {
		show("Stav tiskárny", deviceName + ": 0x" + Integer.toHexString(status), ctx);
	}

	public static void showBatteryStatusChangeEvent(String deviceName, int battery, Context ctx) {
		show("Baterie tiskárny", deviceName + ": 0x" + Integer.toHexString(battery), ctx);
	}

	private static void show(String title, String content, Context ctx) {
		new MaterialDialog.Builder(ctx)
			.title(title)
			.content(content)
			.positiveText("Ok")
			.show();
	}
}
