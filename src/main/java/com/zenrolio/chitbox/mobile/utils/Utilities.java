package com.zenrolio.chitbox.mobile.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenrolio.chitbox.mobile.database.DatabaseConfig;
import com.zenrolio.chitbox.mobile.model.HomeMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Helpers shared by the screens: connectivity, toasts, fonts, menu rows, screenshots and QR codes.
 */
public class Utilities {
	private static final String TAG = "Utilities";
	private static final int QR_SIZE = 300;
	private static Utilities utilities;

	private Utilities() {
	}

	public static Utilities getInstance() {
		if (utilities == null) {
			utilities = new Utilities();
		}
		return utilities;
	}

	public boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void showToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Sets the font from assets/fontName on view and on every TextView below it.
	 */
	public void applyFontCustom(Context context, View view, String fontName) {
		applyFont(view, Typeface.createFromAsset(context.getAssets(), fontName));
	}

	private void applyFont(View view, Typeface typeface) {
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyFont(group.getChildAt(i), typeface);
			}
		}
	}

	/**
	 * The stored menu groups whose top is the given group id.
	 */
	public ArrayList<HomeMenuItem> getHomeMenuItems(String top) {
		ArrayList<HomeMenuItem> items = new ArrayList<HomeMenuItem>();
		Cursor cursor = DatabaseConfig.dbManager.getMenuItems(top);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HomeMenuItem item = new HomeMenuItem();
				item.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
				item.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
				item.setGroupTop(cursor.getString(cursor.getColumnIndex("group_top")));
				item.setGroupType(cursor.getString(cursor.getColumnIndex("group_type")));
				items.add(item);
			}
			cursor.close();
		}
		return items;
	}

	/**
	 * Draws view into a JPEG named fileName in the app's external files folder (or its files
	 * folder when there is no external storage). Returns null when it cannot be written.
	 */
	public File getScreenShot(View view, Context context, String fileName) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		File file = new File(dir, fileName);
		try {
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			view.draw(canvas);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return file;
		} catch (Exception e) {
			Log.e(TAG, "Could not save " + fileName, e);
			return null;
		}
	}

	/**
	 * A black on white QR code of value, or null when it cannot be encoded.
	 */
	public Bitmap generateQR(String value) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, QR_SIZE,
					QR_SIZE);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			Log.e(TAG, "Could not encode the QR code", e);
			return null;
		}
	}

	/**
	 * Empties the tables that hold a fetched transaction's details (services, fields, pins).
	 */
	public void deleteTablesInvoices() {
		DatabaseConfig.dbManager.deleteTransactionServiceItems();
		DatabaseConfig.dbManager.deleteTransactionFieldItems();
		DatabaseConfig.dbManager.deleteTransactionPinDetailItems();
	}
}
