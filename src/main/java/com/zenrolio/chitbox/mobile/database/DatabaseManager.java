/*
 * Wraps one SQLiteDatabase handle, obtained through DatabaseHelper, and offers insert, query and
 * delete methods for menu, service, cart, transaction, invoice, pin, DM, record and
 * recent-transaction tables. open() must run before any other method, because it is the only place
 * the database field is assigned; until then each operation fails with a NullPointerException.
 * Inserts build a ContentValues from their String arguments, queries select on a single "column=?"
 * argument and return an open Cursor that the caller must close, and deletes empty a table or
 * remove matching rows. Delete methods catch and print any exception, while insert and query
 * methods let exceptions propagate to the caller.
 */
package com.zenrolio.chitbox.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager
{
// Database fields
	private SQLiteDatabase database;
	/**
	 * Owns the connection: open() takes the writable database from it and close() is delegated to
	 * it.
	 */
	private DatabaseHelper dbHelper;
	Context ctxt;

	public DatabaseManager(Context context)
	{
		// Only builds the helper; no database handle is obtained until open() is called.
		dbHelper = new DatabaseHelper(context);
		ctxt = context;
	}

	public void open() throws SQLException
	{
		// Calling open() again just reassigns the field with whatever handle the helper returns.
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

///////////////////DATABASE OPERATIONS FOR MENUS///////////////////
	public void createMenuItem(String grpID, String name, String top,
			String type)
	{
		ContentValues values = new ContentValues();
		values.put("group_id", grpID);
		values.put("group_name", name);
		values.put("group_top", top);
		values.put("group_type", type);
		// SQLiteDatabase.insert returns the new row ID, or -1 on failure, but here the value is
		// only printed, so callers cannot tell whether the row was stored.
		long InsertId =
		database.insert("MenuDetails", null, values);
		System.out.print("COUNT : "+InsertId);
	}

	public void createMenuServiceItem(String grpID, String name, String top,
			String type)
	{
		ContentValues values = new ContentValues();
		values.put("group_id", grpID);
		values.put("group_name", name);
		values.put("group_top", top);
		values.put("group_type", type);
		// Same four columns as createMenuItem but written to MenuServiceDetails; the two menu
		// tables are filled and queried independently.
		database.insert("MenuServiceDetails", null, values);
	}

	public void deleteTableMenu()
	{
		try
		{
			System.out.println("Deleting TABLE_MENU ");
			// A null where clause removes every row; any exception is printed and swallowed, so
			// the caller gets no signal of failure.
			database.delete("MenuDetails", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void deleteTableMenuService()
	{
		try
		{
			System.out.println("Deleting TABLE_SERVICE_MENU ");
			database.delete("MenuServiceDetails", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Cursor getMenuItems(String top)
	{
		Cursor cursor = null;
		String[] columns =
		{ "group_id",
				"group_name",
				"group_top",
				"group_type" };

		// String.valueOf on a null String argument yields the text "null", so a null top matches
		// only rows whose group_top holds that literal text, never SQL NULL rows; no order is
		// given, so rows come back in SQLite's natural order.
		cursor =
		database.query("MenuDetails", columns,
				"group_top=?", new String[] { String.valueOf(top) }, null,
				null, null);
		return cursor;
	}

	public Cursor getMenuServiceItems(String top)
	{
		Cursor cursor = null;
		String[] columns =
		{ "group_id",
				"group_name",
				"group_top",
				"group_type" };

		// Mirrors getMenuItems against MenuServiceDetails, with the same null and ordering
		// behaviour.
		cursor =
		database.query("MenuServiceDetails", columns,
				"group_top=?", new String[] { String.valueOf(top) }, null,
				null, null);
		return cursor;
	}

///////////////////DATABASE OPERATIONS FOR SERVICES///////////////////
	public void createServiceItem(String serviceId, String serviceName,
			String proName, String proId, String proGroup)
	{
		ContentValues values = new ContentValues();
		values.put("service_id", serviceId);
		values.put("service_name", serviceName);
		values.put("service_proname", proName);
		values.put("service_proid", proId);
		values.put("service_progroup", proGroup);

		database.insert("ServiceDetails", null, values);
	}

	public Cursor getDistinctServiceItems(String proGrp)
	{
		Cursor cursor = null;
		String[] columns =
		{ "service_id",
				"service_name",
				"service_proname",
				"service_proid",
				"service_progroup" };

		// Grouping on service_proname returns one row per provider name within the group; for
		// example three rows named X and two named Y under the same service_progroup yield two
		// rows, and the other columns come from whichever row SQLite picks in each group.
		cursor =
		database.query("ServiceDetails", columns,
				"service_progroup=?",
				new String[] { String.valueOf(proGrp) }, "service_proname", null, null);
		return cursor;
	}

	public Cursor getServiceItems(String proID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "service_id",
				"service_name",
				"service_proname",
				"service_proid",
				"service_progroup" };

		// Unlike getDistinctServiceItems, no grouping: every ServiceDetails row with the given
		// service_proid is returned.
		cursor =
		database.query("ServiceDetails", columns,
				"service_proid=?", new String[] { String.valueOf(proID) },
				null, null, null);
		return cursor;
	}

	public int getCountServices()
	{
		int totalItems = 0;
		// Counts rows in CartService, not ServiceDetails, by loading every row and reading the
		// cursor count.
		String query = "SELECT * FROM CartService";

		Cursor cursor = database.rawQuery(query, null);
		totalItems = cursor.getCount();
		cursor.close();

		return totalItems;
	}

	public void deleteTableService()
	{
		try
		{
			System.out.println("Deleting TABLE_SERVICE");
			database.delete("ServiceDetails", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

///////////////////DATABASE OPERATIONS FOR CART SERVICES///////////////////
	public long createCartService(String serviceID, String serviceName,
			String amount)
	{
		ContentValues values = new ContentValues();
		values.put("service_id", serviceID);
		values.put("service_name", serviceName);
		values.put("service_amount", amount);

		// Returns the new row ID, or -1 if SQLite rejected the insert.
		return database.insert("CartService", null,
				values);
	}

	/**
	 * Looks up a cart row by service_id and returns its _id as text, which is the key
	 * deleteCartService expects; returns null when no row matches.
	 */
	public String getCartServiceColumn(String id)
	{
		String[] columns =
		{ "_id",
				"service_name",
				"service_amount" };
		String columnID = null;

		Cursor cursor =
		database.query("CartService", columns,
				"service_id=?", new String[] { String.valueOf(id) }, null,
				null, null);

		// moveToNext moves from before the first row to the first row; if several rows share the
		// service_id, only that first one is used, and with no ORDER BY which one is first is not
		// fixed.
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToNext();
			columnID =
			cursor.getString(cursor
					.getColumnIndex("_id"));
		}
		// The cursor is closed here on both paths because, unlike the other lookups, only a String
		// leaves this method.
		if (cursor != null)
			cursor.close();
		return columnID;
	}

	public Cursor getCartServiceItems()
	{
		Cursor cursor = null;
		String[] columns =
		{ "_id",
				"service_id",
				"service_name",
				"service_amount" };

		cursor =
		database.query("CartService", columns, null,
				null, null, null, null);
		return cursor;
	}

	public void deleteCartService(String id)
	{
		try
		{
			System.out.println("Deleting TABLE_CART SERVICE");
			// Deletes by the _id primary key, normally the value returned by getCartServiceColumn,
			// not by service_id.
			database.delete("CartService",
					"_id=?", new String[] { String.valueOf(id) });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void deleteCartServices()
	{
		try
		{
			System.out.println("Deleting TABLE_CART SERVICE");
			database.delete("CartService", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
///////////////////DATABASE OPERATIONS FOR CART FIELDS///////////////////
	public void createCartField(String fieldID, String fieldValue,
			String serviceID, String fieldName)
	{
		ContentValues values = new ContentValues();
		values.put("field_id", fieldID);
		values.put("field_value", fieldValue);
		values.put("field_name", fieldName);
		// The service ID goes into field_service, the column that getFieldforService and
		// deleteCartField select on.
		values.put("field_service", serviceID);

		database.insert("CartFields", null, values);
	}

	public Cursor getFieldforService(String serviceID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "field_id",
				"field_name",
				"field_value"
		};

		cursor =
		database.query("CartFields", columns,
				"field_service=?",
				new String[] { String.valueOf(serviceID) }, null, null, null);
		return cursor;
	}
	
	public void deleteCartField(String serviceID)
	{
		try
		{
			System.out.println("Deleting TABLE_CART FIELD");
			// Removes every field row attached to one service, matching on field_service; other
			// services' fields are untouched.
			database.delete("CartFields",
					"field_service=?", new String[] { String.valueOf(serviceID) });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void deleteAllCartField()
	{
		try
		{
			System.out.println("Deleting TABLE_CART FIELDs");
			// Empties CartFields entirely; deleteCartServices does not do this, so clearing the
			// cart needs both calls.
			database.delete("CartFields",
					null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
///////////////////DATABASE OPERATIONS FOR TRANSACTIONS///////////////////
	public String createTransaction(String trID)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);

		// The row ID is turned into text, so a row stored with ID 7 returns "7" and a failed
		// insert returns "-1".
		long InsertId =
		database.insert("Transactions", null, values);
		return (InsertId + "");
	}

	public void updateTransaction(String trID, String status)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("transaction_status", status);

		// Rewrites transaction_id with the same value and sets the status on every row with that
		// ID; if none match, nothing changes and no row is inserted.
		database.update("Transactions", values,
				"transaction_id=?", new String[] { String.valueOf(trID) });
	}

	public Cursor getTransactions()
	{
		Cursor cursor = null;
		String[] columns =
		{ "transaction_id" };

		// Returns only the transaction_id column of every Transactions row, without order or
		// filtering.
		cursor =
		database.query("Transactions", columns, null,
				null, null, null, null);
		return cursor;
	}

///////////////////DATABASE OPERATIONS FOR INVOICE SERVICES///////////////////
	public long createInvoiceService(String trID, String serviceID,
			String serviceName, String serviceCost, String status,
			String prompt, String error)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("service_id", serviceID);
		values.put("service_name", serviceName);
		values.put("service_cost", serviceCost);
		values.put("service_status", status);
		values.put("service_prompt", prompt);
		values.put("service_error", error);

		// Returns the new row ID or -1; the service_error column is present here but not in
		// TransactionService.
		return database.insert("InvoiceService", null,
				values);
	}

	public Cursor getSuccessTransaction()
	{
		Cursor cursor = null;
		String status = "Successful";
		String[] statusArr =
		{ status };
		String[] columns =
		{ "transaction_id" };

		// Grouping on transaction_id returns each ID once if at least one of its services has
		// status exactly "Successful"; for example services for T1 marked Successful and Failed
		// plus T2 marked Failed yield only T1.
		cursor =
		database.query("InvoiceService", columns,
				"service_status=?", statusArr,
				"transaction_id", null, null);
		return cursor;
	}

	public Cursor getInvoiceServiceItems(String transID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "_id",
				"service_id",
				"service_name",
				"service_cost",
				"service_status",
				"service_prompt",
				"service_error" };

		// Returns every invoice service row for one transaction, including its _id and error text.
		cursor =
		database.query("InvoiceService", columns,
				"transaction_id=?", new String[] { String.valueOf(transID) },
				null, null, null);
		return cursor;
	}

	public void deleteInvoiceServiceItems()
	{
		try
		{
			System.out.println("Deleting TABLE_INVOICE_SERVICE");
			database.delete("InvoiceService", null,
					null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

///////////////////DATABASE OPERATIONS FOR INVOICE FIELD///////////////////
	public void createInvoiceField(String trID, String serviceID,
			String fieldName, String fieldValue, String uniqueID)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("service_id", serviceID);
		values.put("field_name", fieldName);
		values.put("field_value", fieldValue);
		// Invoice fields are looked up later by this uniqueID through getInvoiceFieldItems, not by
		// transaction_id or service_id.
		values.put("tr_uid", uniqueID);

		database.insert("InvoiceFields", null, values);
	}

	public Cursor getInvoiceFieldItems(String columnID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "_id",
				"field_name",
				"field_value" };

		// The argument is matched against tr_uid, so callers must pass the uniqueID used in
		// createInvoiceField.
		cursor =
		database.query("InvoiceFields", columns,
				"tr_uid=?", new String[] { String.valueOf(columnID) },
				null, null, null);
		return cursor;
	}

	public void deleteInvoiceFieldItems()
	{
		try
		{
			System.out.println("Deleting TABLE_INVOICE_FIELDS");
			database.delete("InvoiceFields", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

///////////////////DATABASE OPERATIONS FOR INVOICE PIN///////////////////
	public void createPinDetails(String trID, String pinNo, String pinBatch,
			String pinSerial, String pinService)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("pin_no", pinNo);
		values.put("pin_batch", pinBatch);
		values.put("pin_serial", pinSerial);
		values.put("service_name", pinService);

		database.insert("PinDetails", null, values);
	}

	public Cursor getPinDetailItems(String transactionID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "pin_batch",
				"pin_no",
				"pin_serial",
				"service_name" };

		cursor =
		database.query("PinDetails", columns,
				"transaction_id=?",
				new String[] { String.valueOf(transactionID) }, null, null, null);
		return cursor;
	}

	public void deletePinDetailItems()
	{
		try
		{
			// The message is printed only after the delete returns, so it does not appear when the
			// delete throws.
			database.delete("PinDetails", null, null);
			System.out.println("Deleting TABLE_PIN_DETAILS");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

///////////////////DATABASE OPERATIONS FOR DM DETAILS///////////////////
	public void createDMDetails(String trID, String pinNo, String userCode)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("pin_no", pinNo);
		values.put("user_code", userCode);
		// Stores the PIN number and user code for a transaction; getDMDetailItems reads them back
		// by transaction_id.
		database.insert("DMDetails", null, values);
	}

	public Cursor getDMDetailItems(String transactionID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "pin_no",
				"user_code" };

		cursor =
		database.query("DMDetails", columns,
				"transaction_id=?",
				new String[] { String.valueOf(transactionID) }, null, null, null);
		return cursor;
	}

	public void deleteDMDetailItems()
	{
		try
		{
			database.delete("DMDetails", null, null);
			System.out.println("Deleting TABLE_DM_DETAILS");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
///////////////////DATABASE OPERATIONS FOR RECORDS///////////////////
	public long createRecords(String trID, String serName, String credit,
			String debit, String prevBal, String curBal, String date)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("transaction_service", serName);
		values.put("transaction_credit", credit);
		values.put("transaction_debit", debit);
		values.put("transaction_prevbal", prevBal);
		values.put("transaction_curbal", curBal);
		values.put("transaction_date", date);

		// All values, including balances and date, are stored as the given Strings, so any numeric
		// meaning is left to the caller.
		return database.insert("Records", null, values);
	}

	public Cursor getRecords(String transID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "transaction_id",
				"transaction_service",
				"transaction_credit",
				"transaction_debit",
				"transaction_prevbal",
				"transaction_curbal",
				"transaction_date" };

		// Returns every Records row for one transaction_id; this class offers no method to delete
		// Records rows.
		cursor =
		database.query("Records", columns,
				"transaction_id=?",
				new String[] { String.valueOf(transID) }, null, null, null);
		return cursor;
	}
	
	
///////////////////DATABASE OPERATIONS FOR RECENT///////////////////
	public long createTransactionService(String trID, String serviceID,
			String serviceName, String serviceCost, String status, String prompt)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("service_id", serviceID);
		values.put("service_name", serviceName);
		values.put("service_cost", serviceCost);
		values.put("service_status", status);
		values.put("service_prompt", prompt);

		// Same shape as createInvoiceService minus the error column, stored in the separate
		// TransactionService table.
		return database.insert("TransactionService",
				null, values);
	}

	public Cursor getTransactionServiceItems(String transID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "_id",
				"service_id",
				"service_name",
				"service_cost",
				"service_status",
				"service_prompt" };

		// Returns every recent-transaction service row for one transaction, in unspecified order.
		cursor =
		database.query("TransactionService", columns,
				"transaction_id=?", new String[] { String.valueOf(transID) },
				null, null, null);
		return cursor;
	}

	public void deleteTransactionServiceItems()
	{
		try
		{
			System.out.println("Deleting TABLE_TRANSACTION_SERVICE");
			database.delete("TransactionService", null,
					null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
///////////////////DATABASE OPERATIONS FOR RECENT TRANSACTION FIELD///////////////////
	public void createTransactionField(String trID, String serviceID,
			String fieldName, String fieldValue, String uniqueID)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("service_id", serviceID);
		values.put("field_name", fieldName);
		values.put("field_value", fieldValue);
		// As with invoice fields, getTransactionFieldItems later selects on this tr_uid value.
		values.put("tr_uid", uniqueID);

		database.insert("TransactionFields", null, values);
	}

	public Cursor getTransactionFieldItems(String columnID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "_id",
				"field_name",
				"field_value" };

		// The argument is compared with tr_uid, not transaction_id.
		cursor =
		database.query("TransactionFields", columns,
				"tr_uid=?", new String[] { String.valueOf(columnID) },
				null, null, null);
		return cursor;
	}

	public void deleteTransactionFieldItems()
	{
		try
		{
			System.out.println("Deleting TABLE_TRANSACTION_FIELDS");
			database.delete("TransactionFields", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
///////////////////DATABASE OPERATIONS FOR RECENT TRANSACTION PIN///////////////////
	public void createTransactionPinDetails(String trID, String pinNo, String pinBatch,
			String pinSerial, String pinService)
	{
		ContentValues values = new ContentValues();
		values.put("transaction_id", trID);
		values.put("pin_no", pinNo);
		values.put("pin_batch", pinBatch);
		values.put("pin_serial", pinSerial);
		values.put("service_name", pinService);

		// Same columns as createPinDetails but written to TransPinDetails, so the two pin tables
		// are filled and cleared separately.
		database.insert("TransPinDetails", null, values);
	}

	public Cursor getTransactionPinDetailItems(String transactionID)
	{
		Cursor cursor = null;
		String[] columns =
		{ "pin_batch",
				"pin_no",
				"pin_serial",
				"service_name" };

		cursor =
		database.query("TransPinDetails", columns,
				"transaction_id=?",
				new String[] { String.valueOf(transactionID) }, null, null, null);
		return cursor;
	}

	public void deleteTransactionPinDetailItems()
	{
		try
		{
			// Empties TransPinDetails; the message prints only if the delete returns normally.
			database.delete("TransPinDetails", null, null);
			System.out.println("Deleting TABLE_TRANSACTION_PIN_DETAILS");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void clearDatabase()
	{
		try
		{
			System.out.println("Deleting TABLE_MENU   ");
			// Only MenuDetails is emptied, exactly as in deleteTableMenu; every other table keeps
			// its rows after this call.
			database.delete("MenuDetails", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
