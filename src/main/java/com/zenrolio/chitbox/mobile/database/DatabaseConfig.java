/*
 * Creates one shared DatabaseConfig on the first geInstance call that has a context, and at that
 * point opens the static DatabaseManager. Later calls only replace the stored context. The
 * no-argument geInstance returns null until that first call.
 */
package com.zenrolio.chitbox.mobile.database;

import android.content.Context;
import android.widget.Toast;

public class DatabaseConfig {
	public static final String DEBUG_CLASSS = "DatabaseConfig";

	private static Context context;
	private static DatabaseConfig config;
	public static DatabaseManager dbManager;

	private DatabaseConfig() {
	}

	public static DatabaseConfig geInstance(Context _context) {
		context = _context;
		if (config == null) {
			config = new DatabaseConfig();
			init(context);
		}
		return config;
	}

	public static DatabaseConfig geInstance() {
		return config;
	}

	private static void init(Context context) {
		 try {
		// Uses the application context, so the manager does not keep the activity or other context
		// passed in.
		dbManager = new DatabaseManager(context.getApplicationContext());
		 dbManager.open();
		 } catch (Exception e) {
		 // If creating or opening the database fails, this shows a toast and the instance is still
		 // returned.
		 Toast.makeText(context,
		 "Could not open database.Please try again",Toast.LENGTH_LONG).show(); System.out.print("ERROR + "+e.getMessage());
		 }
	}

}
