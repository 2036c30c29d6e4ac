/*
 * Defines the schema of the app's local SQLite file "chitbox.db" and creates or migrates it
 * through Android's SQLiteOpenHelper. Table and column names are public constants, so other code
 * can build queries with the same strings; the create statements are private strings built from
 * those constants. The framework calls onCreate when the file does not yet exist, which runs every
 * create statement. It calls onUpgrade when the stored version is lower than DATABASE_VERSION, and
 * that method switches on the old version to add the tables and columns it lacks. Callers only
 * construct the helper with a Context; the framework runs these callbacks when a database handle
 * is first requested.
 */
package com.zenrolio.chitbox.mobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Every table here has an integer autoincrement _id primary key, and every other column is
 * declared as text, including amounts, costs and balances.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	
	public static final String TABLE_MENU					= "MenuDetails";
	public static final String TABLE_SERVICE				= "ServiceDetails";
	public static final String TABLE_SERVICE_MENU			= "MenuServiceDetails";
	public static final String TABLE_CART_SERVICE			= "CartService";
	public static final String TABLE_CART_FIELD				= "CartFields";
	public static final String TABLE_TRANSACTIONS			= "Transactions";
	public static final String TABLE_INVOICE_SERVICE      	= "InvoiceService";
	public static final String TABLE_INVOICE_FIELDS	     	= "InvoiceFields";
	public static final String TABLE_RECORDS 				= "Records";
	public static final String TABLE_PIN_DETAILS 			= "PinDetails";
	public static final String TABLE_TRANSACTION_FIELDS    	= "TransactionFields";
	public static final String TABLE_TRANSACTION_SERVICE    = "TransactionService";
	public static final String TABLE_DM_DETAILS				= "DMDetails";
	public static final String TABLE_TRANSACTION_PIN_DETAILS= "TransPinDetails";
	/**
	 * Each table uses this name for its row id; Android cursor adapters expect a column named _id.
	 */
	public static final String COLUMN_ID					= "_id";
	
	public static final String COLUMN_GROUP_ID				= "group_id";
	public static final String COLUMN_GROUP_NAME			= "group_name";
	public static final String COLUMN_GROUP_TOP				= "group_top";
	public static final String COLUMN_GROUP_TYPE        	= "group_type";
	public static final String COLUMN_GROUP_LOGO        	= "image_logo";
	
	
	public static final String COLUMN_SERVICE_ID			= "service_id";
	public static final String COLUMN_SERVICE_NAME			= "service_name";
	public static final String COLUMN_SERVICE_PRONAME		= "service_proname";
	public static final String COLUMN_SERVICE_PROID			= "service_proid";
	public static final String COLUMN_SERVICE_PROGROUP		= "service_progroup";
	
	/**
	 * These cart constants hold the same SQL strings as the service-table constants above, but
	 * each is a separate constant. Renaming one does not rename the other.
	 */
	public static final String COLUMN_CART_SERVICE_ID		= "service_id";
	public static final String COLUMN_CART_SERVICE_NAME		= "service_name";
	public static final String COLUMN_CART_SERVICE_AMOUNT	= "service_amount";
	
	public static final String COLUMN_CART_FIELD_ID			= "field_id";
	public static final String COLUMN_CART_FIELD_VALUE		= "field_value";
	public static final String COLUMN_CART_FIELD_NAME  		= "field_name";
	public static final String COLUMN_CART_FIELD_SERVICE	= "field_service";
	
	/**
	 * The tr_uid column in the field tables links a field row to an InvoiceService row by that
	 * row's _id, not by a transaction id.
	 */
	public static final String COLUMN_INVOICE_TR_UID		= "tr_uid";
	public static final String COLUMN_INVOICE_TRANSACTION_ID= "transaction_id";
	public static final String COLUMN_INVOICE_TRANSACTION_STATUS= "transaction_status";
	
	public static final String COLUMN_INVOICE_FIELD_VALUE	= "field_value";
	public static final String COLUMN_INVOICE_FIELD_NAME 	= "field_name";
	public static final String COLUMN_INVOICE_SERVICE_ID    = "service_id";
	
	public static final String COLUMN_INVOICE_SERVICE_NAME    		= "service_name";
	public static final String COLUMN_INVOICE_SERVICE_STATUS  		= "service_status";
	public static final String COLUMN_INVOICE_SERVICE_PROMPT  		= "service_prompt";
	public static final String COLUMN_INVOICE_SERVICE_COST    		= "service_cost";
	public static final String COLUMN_INVOICE_SERVICE_ERROR  		= "service_error";
	
	
	public static final String COLUMN_RECORDS_TRANSACTION_SERVICE	= "transaction_service";
	public static final String COLUMN_RECORDS_TRANSACTION_DATE		= "transaction_date";
	public static final String COLUMN_RECORDS_TRANSACTION_CUR_BAL	= "transaction_curbal";
	public static final String COLUMN_RECORDS_TRANSACTION_CREDIT	= "transaction_credit";
	public static final String COLUMN_RECORDS_TRANSACTION_DEBIT		= "transaction_debit";
	public static final String COLUMN_RECORDS_TRANSACTION_ID		= "transaction_id";
	public static final String COLUMN_RECORDS_TRANSACTION_PREV_BAL	= "transaction_prevbal";
	
	/**
	 * COLUMN_PIN_NO and COLUMN_DM_PIN_NO both resolve to "pin_no" and are used in different
	 * tables.
	 */
	public static final String COLUMN_PIN_NO					=	"pin_no";
	public static final String COLUMN_PIN_BATCH 				=   "pin_batch";
	public static final String COLUMN_PIN_SERIAL				=	"pin_serial";
	public static final String COLUMN_PIN_SERVICE_NAME			=	"service_name";
	public static final String COLUMN_DM_USER_CODE				=	"user_code";
	public static final String COLUMN_DM_PIN_NO					=	"pin_no";
	
	/**
	 * service_id is unique, so inserting a second row with the same service_id violates the
	 * constraint instead of adding a duplicate.
	 */
	private static final String DATABASE_CREATE_SERVICE_MENU 	= "create table "
										+TABLE_SERVICE
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_SERVICE_ID+" text unique ,"
										+COLUMN_SERVICE_NAME+" text ,"
										+COLUMN_SERVICE_PRONAME+" text ,"
										+COLUMN_SERVICE_PROID+" text ,"
										+COLUMN_SERVICE_PROGROUP+" text"
										+");";
	/**
	 * group_id is unique per menu group. image_logo is part of the fresh schema, and onUpgrade
	 * adds it for older versions.
	 */
	private static final String DATABASE_CREATE_HOME_MENU 	= "create table "
										+TABLE_MENU
										+"(" 
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_GROUP_ID  +" text unique ,"
										+COLUMN_GROUP_NAME+" text ,"
										+COLUMN_GROUP_TOP+" text ,"
										+COLUMN_GROUP_TYPE+" text ,"
										+COLUMN_GROUP_LOGO+" text"
										+");";
	/**
	 * Same columns as MenuDetails except image_logo, and no upgrade path adds a logo column to
	 * this table.
	 */
	private static final String DATABASE_CREATE_HOME_SERIVCE_MENU = "create table "
										+TABLE_SERVICE_MENU
										+"(" 
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_GROUP_ID  +" text unique ,"
										+COLUMN_GROUP_NAME+" text ,"
										+COLUMN_GROUP_TOP+" text ,"
										+COLUMN_GROUP_TYPE+" text "
										+");";
	/**
	 * There is no unique constraint, so the same service_id can appear in several cart rows. Each
	 * row is told apart only by _id.
	 */
	private static final String DATABASE_CREATE_CART_SERVICE = "create table "
										+TABLE_CART_SERVICE
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_CART_SERVICE_ID+" text ,"
										+COLUMN_CART_SERVICE_NAME+" text,"
										+COLUMN_CART_SERVICE_AMOUNT+" text "
										+");";									
	/**
	 * field_service points at CartService._id, the row id, rather than at CartService.service_id.
	 * SQLite checks this reference only when foreign key enforcement is switched on for the
	 * connection, and nothing in this class does that.
	 */
	private static final String DATABASE_CREATE_CART_FIELD = "create table "
										+TABLE_CART_FIELD
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_CART_FIELD_ID+" text ,"
										+COLUMN_CART_FIELD_VALUE+" text,"
										+COLUMN_CART_FIELD_NAME+" text,"
										+COLUMN_CART_FIELD_SERVICE+" text, "
										+"FOREIGN KEY("
										+COLUMN_CART_FIELD_SERVICE
										+") REFERENCES "
										+TABLE_CART_SERVICE
										+"("
										+COLUMN_ID
										+") "
										+");";									
	
	/**
	 * transaction_id is unique here, which lets it serve as the parent key for the foreign keys in
	 * InvoiceService, PinDetails, TransactionService, TransPinDetails and DMDetails.
	 */
	private static final String DATABASE_CREATE_TRANSACTIONS = "create table "
										+TABLE_TRANSACTIONS
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_INVOICE_TRANSACTION_ID+" text unique, "
										+COLUMN_INVOICE_TRANSACTION_STATUS+" text "
										+");";
	/**
	 * service_error is included for fresh installs, and the version-1 upgrade adds it with ALTER
	 * TABLE.
	 */
	private static final String DATABASE_CREATE_INVOICE_SERVICE = "create table "
										+TABLE_INVOICE_SERVICE
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_INVOICE_TRANSACTION_ID+" text ,"
										+COLUMN_INVOICE_SERVICE_ID+" text ,"
										+COLUMN_INVOICE_SERVICE_NAME+" text,"
										+COLUMN_INVOICE_SERVICE_COST+" text,"
										+COLUMN_INVOICE_SERVICE_STATUS+" text,"
										+COLUMN_INVOICE_SERVICE_PROMPT+" text,"	
										+COLUMN_INVOICE_SERVICE_ERROR+" text, "
										+"FOREIGN KEY("
										+COLUMN_INVOICE_TRANSACTION_ID
										+") REFERENCES "
										+TABLE_TRANSACTIONS
										+"("
										+COLUMN_INVOICE_TRANSACTION_ID
										+")"
										+");";
											
	/**
	 * Each field row carries its transaction_id and service_id directly and also refers to its
	 * parent InvoiceService row through tr_uid.
	 */
	private static final String DATABASE_CREATE_INVOICE_FIELD = "create table "
										+TABLE_INVOICE_FIELDS
										+"("
										+COLUMN_ID+" integer primary key autoincrement,"
										+COLUMN_INVOICE_TR_UID+" text ,"
										+COLUMN_INVOICE_TRANSACTION_ID+" text ,"
										+COLUMN_INVOICE_SERVICE_ID+" text,"
										+COLUMN_INVOICE_FIELD_NAME+" text,"
										+COLUMN_INVOICE_FIELD_VALUE+" text, "
										+"FOREIGN KEY("
										+COLUMN_INVOICE_TR_UID
										+") REFERENCES "
										+TABLE_INVOICE_SERVICE
										+"("
										+COLUMN_ID
										+") "
										+");";
	
	/**
	 * A transaction can have many pin rows, because transaction_id is not unique in this table.
	 */
	private static final String DATABASE_CREATE_PIN_DETAILS = "create table "
										+TABLE_PIN_DETAILS
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_INVOICE_TRANSACTION_ID+" text ,"
										+COLUMN_PIN_NO+" text ,"
										+COLUMN_PIN_BATCH+" text,"
										+COLUMN_PIN_SERIAL+" text,"
										+COLUMN_PIN_SERVICE_NAME+" text, "
										+"FOREIGN KEY("
										+COLUMN_INVOICE_TRANSACTION_ID
										+") REFERENCES "
										+TABLE_TRANSACTIONS
										+"("
										+COLUMN_INVOICE_TRANSACTION_ID
										+")"
										+");";
	
	/**
	 * No foreign key or unique constraint is declared here. Debit, credit and balance values are
	 * text, so sorting or comparing them in SQL is lexicographic: "10" sorts before "9" unless the
	 * value is cast.
	 */
	private static final String DATABASE_CREATE_RECORDS = "create table "
										+TABLE_RECORDS
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_RECORDS_TRANSACTION_ID+" text , "
										+COLUMN_RECORDS_TRANSACTION_SERVICE+" text, "
										+COLUMN_RECORDS_TRANSACTION_DEBIT+" text, "
										+COLUMN_RECORDS_TRANSACTION_CREDIT+" text, "
										+COLUMN_RECORDS_TRANSACTION_PREV_BAL+" text, "
										+COLUMN_RECORDS_TRANSACTION_CUR_BAL+" text, "
										+COLUMN_RECORDS_TRANSACTION_DATE+" text "
										+");";

	/**
	 * Same layout as InvoiceService without the service_error column.
	 */
	private static final String DATABASE_CREATE_TRANSACTION_SERVICE = "create table "
										+TABLE_TRANSACTION_SERVICE
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_INVOICE_TRANSACTION_ID+" text ,"
										+COLUMN_INVOICE_SERVICE_ID+" text ,"
										+COLUMN_INVOICE_SERVICE_NAME+" text,"
										+COLUMN_INVOICE_SERVICE_COST+" text,"
										+COLUMN_INVOICE_SERVICE_STATUS+" text,"
										+COLUMN_INVOICE_SERVICE_PROMPT+" text, "
										+"FOREIGN KEY("
										+COLUMN_INVOICE_TRANSACTION_ID
										+") REFERENCES "
										+TABLE_TRANSACTIONS
										+"("
										+COLUMN_INVOICE_TRANSACTION_ID
										+")"
										+");";
	
	/**
	 * Same columns and foreign key as InvoiceFields, kept in a separate table.
	 */
	private static final String DATABASE_CREATE_TRANSACTION_FIELD = "create table "
										+TABLE_TRANSACTION_FIELDS
										+"("
										+COLUMN_ID+" integer primary key autoincrement,"
										+COLUMN_INVOICE_TR_UID+" text ,"
										+COLUMN_INVOICE_TRANSACTION_ID+" text ,"
										+COLUMN_INVOICE_SERVICE_ID+" text,"
										+COLUMN_INVOICE_FIELD_NAME+" text,"
										+COLUMN_INVOICE_FIELD_VALUE+" text, "
										+"FOREIGN KEY("
										+COLUMN_INVOICE_TR_UID
										+") REFERENCES "
										+TABLE_INVOICE_SERVICE
										+"("
										+COLUMN_ID
										+") "
										+");";
	
	/**
	 * Same layout as PinDetails, kept in a separate table.
	 */
	private static final String DATABASE_CREATE_TRANSACTION_PIN_DETAILS = "create table "
										+TABLE_TRANSACTION_PIN_DETAILS
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_INVOICE_TRANSACTION_ID+" text ,"
										+COLUMN_PIN_NO+" text ,"
										+COLUMN_PIN_BATCH+" text,"
										+COLUMN_PIN_SERIAL+" text,"
										+COLUMN_PIN_SERVICE_NAME+" text, "
										+"FOREIGN KEY("
										+COLUMN_INVOICE_TRANSACTION_ID
										+") REFERENCES "
										+TABLE_TRANSACTIONS
										+"("
										+COLUMN_INVOICE_TRANSACTION_ID
										+")"
										+");";
	
	/**
	 * Links a transaction_id to a pin number and a user code, with no uniqueness on any of them.
	 */
	private static final String DATABASE_CREATE_DM_DETAILS = "create table "
										+TABLE_DM_DETAILS
										+"("
										+COLUMN_ID+" integer primary key autoincrement, "
										+COLUMN_INVOICE_TRANSACTION_ID+" text ,"
										+COLUMN_DM_PIN_NO+" text ,"
										+COLUMN_DM_USER_CODE+" text, "
										+"FOREIGN KEY("
										+COLUMN_INVOICE_TRANSACTION_ID
										+") REFERENCES "
										+TABLE_TRANSACTIONS
										+"("
										+COLUMN_INVOICE_TRANSACTION_ID
										+")"
										+");";
	
	/**
	 * Raising this number makes the framework call onUpgrade with the stored version as
	 * oldVersion. A matching case must then be added, because any old version without a case
	 * changes nothing.
	 */
	private static final int  DATABASE_VERSION					=	4;
	private static final String DATABASE_NAME					=	"chitbox.db";
	
			
	
	/**
	 * The null factory makes the framework use its default cursor implementation.
	 */
	public DatabaseHelper(Context context)
	{
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
			
	}
		
	/**
	 * This runs only when no database file exists, and it builds the full current schema directly,
	 * so onUpgrade is not called on a fresh install. The order creates each referenced table
	 * before the tables that refer to it: CartService before CartFields, Transactions before the
	 * invoice, pin and DM tables, and InvoiceService before both field tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_HOME_MENU);
		db.execSQL(DATABASE_CREATE_HOME_SERIVCE_MENU);
		db.execSQL(DATABASE_CREATE_SERVICE_MENU);
		db.execSQL(DATABASE_CREATE_CART_SERVICE);
		db.execSQL(DATABASE_CREATE_CART_FIELD);
		db.execSQL(DATABASE_CREATE_TRANSACTIONS);
		db.execSQL(DATABASE_CREATE_INVOICE_SERVICE);
		db.execSQL(DATABASE_CREATE_INVOICE_FIELD);
		db.execSQL(DATABASE_CREATE_PIN_DETAILS);
		db.execSQL(DATABASE_CREATE_RECORDS);
		db.execSQL(DATABASE_CREATE_TRANSACTION_SERVICE);
		db.execSQL(DATABASE_CREATE_TRANSACTION_FIELD);
		db.execSQL(DATABASE_CREATE_TRANSACTION_PIN_DETAILS);
		db.execSQL(DATABASE_CREATE_DM_DETAILS);
		System.out.println("db created");	
	}

	/**
	 * newVersion appears only in the log message; the migration steps depend on oldVersion alone.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(DatabaseHelper.class.getName(),
		        "Upgrading database from version " + oldVersion + " to "
		            + newVersion + ", which will update DB Schema");
		// Each case ends with break, so a database goes straight to the current schema through
		// exactly one case, and that case must contain every step later versions need. For
		// example, oldVersion 2 adds image_logo and creates DMDetails, while oldVersion 3 only
		// adds image_logo. An oldVersion outside 1 to 3 matches no case and leaves the schema
		// unchanged.
		switch(oldVersion){
	        
		case 1: 
			System.out.println("Case 1 ");
			db.execSQL(DATABASE_CREATE_RECORDS);
			db.execSQL(DATABASE_CREATE_TRANSACTION_SERVICE);
			db.execSQL(DATABASE_CREATE_TRANSACTION_FIELD);
			db.execSQL(DATABASE_CREATE_TRANSACTION_PIN_DETAILS);
			// A version-1 InvoiceService table has no service_error column, while the create
			// statement used on fresh installs has one.
			db.execSQL("ALTER TABLE "+TABLE_INVOICE_SERVICE+" ADD COLUMN "+COLUMN_INVOICE_SERVICE_ERROR+" text");
			db.execSQL(DATABASE_CREATE_DM_DETAILS);
			// ALTER TABLE ADD COLUMN throws an SQLiteException if the column already exists, so
			// each case must match the columns its old version really has.
			db.execSQL("ALTER TABLE "+TABLE_MENU+" ADD COLUMN "+COLUMN_GROUP_LOGO+" text");
			break;
			
		case 2: 
			db.execSQL("ALTER TABLE "+TABLE_MENU+" ADD COLUMN "+COLUMN_GROUP_LOGO+" text");
			// Case 3 does not create DMDetails, so a version-3 database is expected to have it
			// already. A plain create table throws when the table already exists.
			db.execSQL(DATABASE_CREATE_DM_DETAILS);
			break;
			
		case 3:
			// All three older versions lack image_logo on MenuDetails, so each case adds it.
			db.execSQL("ALTER TABLE "+TABLE_MENU+" ADD COLUMN "+COLUMN_GROUP_LOGO+" text");
			break;
			    
		}
		    
				

		
	}

}
