/*
 * Defines and maintains the app's local SQLite database, gameflux.db, at schema version 17. The
 * public string constants name its tables and columns, and one column name is often reused across
 * several tables, so other code can build queries from them. onCreate builds every table and index
 * from scratch and seeds four default signature rows. onUpgrade replays numbered migration steps
 * from the stored version up to the new one inside one transaction. When the new version is not
 * higher, it drops tables and calls onCreate instead.
 */
package com.ixnenor.gameflux;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * SQLiteOpenHelper calls onCreate or onUpgrade the first time getReadableDatabase or
 * getWritableDatabase finds no schema, or an older schema version, in the file.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	/** Table for user settings **/
	public static final String TABLE_USER = "gfuser";
	/**
	 * Declared text unique in gfuser, so inserting a second row with the same non-null value
	 * fails.
	 */
	public static final String GFUSER = "gf_user";
	public static final String GFBOARDUSER = "gf_boarduser";
	/**
	 * Shared column name used in gfuser, topic_track, board_track, pm and sig; in both tracking
	 * tables it leads the unique index, so tracking rows are kept separately for each user.
	 */
	public static final String USER = "user";
	public static final String PASSWORD = "pass";
	/**
	 * Has three types across tables: integer default 0 in board, integer default -1 in gfuser, and
	 * text defaulting to 'V' in logger.
	 */
	public static final String LEVEL = "level";	
	public static final String KEYOFFLINE = "keyOffline";
	public static final String KEYONLINE = "keyOnline";
	public static final String COOKIE_AUTH = "cookie_MDAAuth";
	public static final String COOKIE_CTK = "cookie_ctk";
	public static final String COOKIE_GEO = "cookie_geo2";
	/**
	 * cookie_dvi reaches upgraded databases through step 17, not through step 15's CREATE TABLE,
	 * although onCreate includes it directly.
	 */
	public static final String COOKIE_DVI = "cookie_dvi";
	public static final String SIGMODE = "sig_mode";
	public static final String FIRSTLOGIN = "first_login";
	public static final String LASTSIG = "last_sig";
	public static final String LASTLOGIN = "last_login";
	/**
	 * Stored as text with default '-0800', not as a number.
	 */
	public static final String TIMEDIFF = "time_diff";
	/**
	 * Both page-size settings default to 10 in gfuser.
	 */
	public static final String TOPICSPERP = "topics_perp";
	public static final String POSTSPERP = "posts_perp";
	
	/** Table for gameFAQs sig columns **/
	public static final String TABLE_SIG = "sig";
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	/**
	 * The column is spelled 'removeable', and the default-signature inserts write that literal
	 * rather than this constant, so renaming it here alone would break them.
	 */
	public static final String REMOVABLE = "removeable";
	
	/** Table for topic commands **/
	public static final String TABLE_TOPIC = "topic";
	/**
	 * topic_id, board_id, cat_id, parent_id and message_id all default to -1 rather than null in
	 * every table that declares them.
	 */
	public static final String TOPIC_ID = "topic_id";
	public static final String PARENT_ID = "parent_id"; 
	/**
	 * Every table uses '_id' as its autoincrement primary key, the column name Android's
	 * CursorAdapter requires for the rows it binds.
	 */
	public static final String ROW_ID = "_id";
	public static final String POST_ID = "post_id";
	public static final String BOARD_ID = "board_id";  
	public static final String ADDED = "row_added";
	public static final String LASTUPDATED = "row_updated";
	public static final String URL = "url";
	public static final String LASTPOST = "lastpost"; 
	public static final String AUTHOR = "author";
	/**
	 * ORDER itself is an SQL keyword and cannot be a bare column name, so the column is called
	 * item_order.
	 */
	public static final String ORDER = "item_order";
	public static final String TOPIC_TITLE = "topic_title";
	public static final String BOARD_TITLE = "board_title";
	public static final String DESC = "desc"; 
	public static final String MESSAGE_ID = "message_id";
	public static final String POSTCNT = "post_count";
	public static final String TOPICCNT = "topic_count";
	public static final String TYPE = "type"; 
	public static final String MESSAGE_TITLE = "message_title";
	public static final String MESSAGE_FMT = "message_fmt";
	public static final String MESSAGE_FOOTER = "message_footer";
	public static final String SEENPOST = "seenpost";
    /**
     * topic_track has per-user indexes on active and on tracked, both descending, so lookups of a
     * user's active or tracked topics can use an index.
     */
    public static final String ACTIVE = "active";
    public static final String LASTPOLLED = "last_polled";
	public static final String POLL = "poll";
	/**
	 * Defaults to 1 in topic_track, unlike the other flags there, which default to 0.
	 */
	public static final String WATCHING = "watching";
	/**
	 * Defaults to -1 in topic_track, both in onCreate and in upgrade step 16.
	 */
	public static final String GOTO_POSTNUM = "goto_postnum";

	/** Table for Category info **/
	public static final String TABLE_CAT = "category";
	public static final String CAT_ID = "cat_id";
	public static final String CAT_TITLE = "cat_title";
	
	/** Table for Board info **/
	public static final String TABLE_BOARD = "board";
	public static final String SPLIT = "split";
	
	/** Table for Topic Tracking info **/
	public static final String TABLE_TOPICT = "topic_track";
	public static final String TRACKED = "tracked";
	public static final String DATESTAMP = "datestamp";
	
	/** Table for Board Tracking info **/
	public static final String TABLE_BOARDT = "board_track"; 
	/**
	 * topic_track and board_track both carry last_viewed, last_polled and new_item as integers
	 * defaulting to 0.
	 */
	public static final String LASTVIEWED = "last_viewed";
	public static final String NEW = "new_item";
	public static final String FAVORITE = "favorite";
	
	/** Table for private messages **/
	public static final String TABLE_PM = "pm";
	
	/** Table for Logger Info **/
	public static final String TABLE_LOGGER = "logger";
	public static final String SENT = "sent";
	
	/** General Database Info **/
	private static final String DATABASE_NAME = "gameflux.db";
	/**
	 * Raising this number makes onUpgrade run for existing installs, so each new version needs a
	 * matching case there as well as the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 17;
	
	/**
	 * The null factory gives default cursors; the database file is not opened until a readable or
	 * writable database is first requested.
	 */
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	// Default Sigs
	private static final String INSERT_DEF_SIG1 = "INSERT INTO "+TABLE_SIG+" (user,message,status,removeable) VALUES ('','Posted using <b>GameFlux</b>',1,0);";
	/**
	 * All four rows have an empty user and status 1; the first has removeable 0 and the other
	 * three 1. The column names are written literally and must match USER, MESSAGE, STATUS and
	 * REMOVABLE.
	 */
	private static final String INSERT_DEF_SIG2 = "INSERT INTO "+TABLE_SIG+" (user,message,status,removeable) VALUES ('','Posted using <b>GameFlux</b>\nGet it now for Android from Google Play!',1,1);";
	private static final String INSERT_DEF_SIG3 = "INSERT INTO "+TABLE_SIG+" (user,message,status,removeable) VALUES ('','Brought to you by <b>GameFlux</b>\nFree GameFAQs app on Google Play!',1,1);";
	private static final String INSERT_DEF_SIG4 = "INSERT INTO "+TABLE_SIG+" (user,message,status,removeable) VALUES ('','<b>GameFlux</b>: Unofficial GameFAQs board browser',1,1);";
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		Timber.d("onCreate has been called");
		
		// The statements run in array order, so each CREATE INDEX follows the table it indexes.
		// The unique indexes make duplicates fail on insert: topic per (board_id, topic_id),
		// topic_track per (user, board_id, topic_id), board per board_id, and board_track per
		// (user, board_id). The other indexes pair a key with a sort column, such as board_id with
		// lastpost descending to list a board's newest topics.
		String[] createTables = {
			"CREATE TABLE "+TABLE_TOPIC+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				TOPIC_ID+" integer default -1,"+
				BOARD_ID+" integer default -1,"+
				TOPIC_TITLE+" text,"+
				BOARD_TITLE+" text,"+
				AUTHOR+" text,"+
				POSTCNT+" integer default 0,"+
				URL+" text,"+
				POLL+" text,"+
				LASTPOST+" integer default 0,"+
				STATUS+" integer default 0,"+
				ADDED+" integer default 0,"+
				LASTUPDATED+" integer default 0"+
			");",
			
			"CREATE UNIQUE INDEX `"+TABLE_TOPIC+"_UNIQUE` ON `"+TABLE_TOPIC+"` (`"+BOARD_ID+"` ASC, `"+TOPIC_ID+"` ASC);",
			"CREATE INDEX `"+TABLE_TOPIC+"_LASTPOST` ON `"+TABLE_TOPIC+"` (`"+BOARD_ID+"` ASC, `"+LASTPOST+"` DESC);",
			
			"CREATE TABLE "+TABLE_TOPICT+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				TOPIC_ID+" integer default -1, "+
				BOARD_ID+" integer default -1,"+
				USER+" text,"+
				TRACKED+" integer default 0,"+
				ACTIVE+" integer default 0,"+
				LASTPOST+" integer default 0,"+
				LASTVIEWED+" integer default 0,"+
				LASTPOLLED+" integer default 0,"+
				NEW+" integer default 0,"+
				GOTO_POSTNUM+" integer default -1,"+
				WATCHING+" integer default 1,"+
				POSTCNT+" integer default 0,"+
				LASTUPDATED+" integer default 0"+
			");",
			
			"CREATE UNIQUE INDEX `"+TABLE_TOPICT+"_UNIQUE` ON `"+TABLE_TOPICT+"` (`"+USER+"` ASC, `"+BOARD_ID+"` ASC, `"+TOPIC_ID+"` ASC);",
			"CREATE INDEX `"+TABLE_TOPICT+"_ACTIVE` ON `"+TABLE_TOPICT+"` (`"+USER+"` ASC, `"+ACTIVE+"` DESC);",
			"CREATE INDEX `"+TABLE_TOPICT+"_TRACKED` ON `"+TABLE_TOPICT+"` (`"+USER+"` ASC, `"+TRACKED+"` DESC);",
			
			"CREATE TABLE "+TABLE_CAT+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				CAT_ID+" integer default -1, "+
				CAT_TITLE+" text,"+
				DESC+" text,"+
				URL+" text,"+
				ORDER+" integer default 0,"+
				LASTUPDATED+" integer default 0,"+
				ADDED+" integer default 0"+
			");",
			
			"CREATE INDEX `"+TABLE_CAT+"_ORDER` ON `"+TABLE_CAT+"` (`"+ORDER+"` ASC);",
			
			"CREATE TABLE "+TABLE_BOARD+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				BOARD_ID+" integer default -1,"+
				CAT_ID+" integer default -1,"+
				PARENT_ID+" integer default -1,"+
				BOARD_TITLE+" text,"+
				URL+" text,"+
				POSTCNT+" integer default 0,"+
				TOPICCNT+" integer default 0,"+
				LASTPOST+" integer default 0,"+
				SPLIT+" integer default 0,"+
				DESC+" text,"+
				LEVEL+" integer default 0,"+
				TYPE+" text,"+
				STATUS+" integer default 0,"+
				ADDED+" integer default 0,"+
				LASTUPDATED+" integer default 0"+
			");",
			
			"CREATE UNIQUE INDEX `"+TABLE_BOARD+"_UNIQUE` ON `"+TABLE_BOARD+"` (`"+BOARD_ID+"` ASC);",
			"CREATE INDEX `"+TABLE_BOARD+"_CAT_ID` ON `"+TABLE_BOARD+"` (`"+CAT_ID+"` DESC, `"+BOARD_TITLE+"` ASC);",
			"CREATE INDEX `"+TABLE_BOARD+"_PARENT_ID` ON `"+TABLE_BOARD+"` (`"+PARENT_ID+"` DESC, `"+BOARD_TITLE+"` ASC);",
			
			"CREATE TABLE "+TABLE_BOARDT+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				BOARD_ID+" integer default -1,"+
				USER+" text,"+
				TRACKED+" integer default 0,"+
				FAVORITE+" integer default 0,"+
				LASTVIEWED+" integer default 0,"+
				ORDER+" integer default 0,"+
				LASTPOLLED+" integer default 0,"+
				NEW+" integer default 0"+
			");",
			
			"CREATE UNIQUE INDEX `"+TABLE_BOARDT+"_UNIQUE` ON `"+TABLE_BOARDT+"` (`"+USER+"` ASC, `"+BOARD_ID+"` ASC);",
			"CREATE INDEX `"+TABLE_BOARDT+"_TRACKED` ON `"+TABLE_BOARDT+"` (`"+USER+"` ASC, `"+TRACKED+"` DESC);",
			
			"CREATE TABLE "+TABLE_PM+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				MESSAGE_ID+" integer default -1,"+
				MESSAGE_TITLE+" text,"+
				USER+" text,"+
				MESSAGE+" text,"+
				MESSAGE_FOOTER+" text,"+
				AUTHOR+" text,"+
				URL+" text,"+
				LASTPOST+" integer default 0,"+
				SEENPOST+" integer default 0,"+
				TYPE+" text,"+
				STATUS+" integer default 0,"+
				ADDED+" integer default 0,"+
				LASTUPDATED+" integer default 0"+
			");",
			
			"CREATE TABLE "+TABLE_LOGGER+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				DATESTAMP+" integer default 0,"+
				LEVEL+" text default 'V',"+
				TYPE+" text default '',"+
				MESSAGE+" text default '',"+
				SENT+" integer default 0"+
			");",
			
			"CREATE TABLE "+TABLE_SIG+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				USER+" text default '' NOT NULL,"+
				MESSAGE+" text,"+
				STATUS+" integer default 1,"+
				REMOVABLE+" integer default 1"+
			");",
			
			"CREATE TABLE "+TABLE_USER+
			"("+
				ROW_ID+" integer primary key autoincrement, "+
				GFUSER+" text unique,"+
				GFBOARDUSER+" text,"+
				USER+" text,"+
				PASSWORD+" text,"+
				LEVEL+" integer default -1,"+
				COOKIE_AUTH+" text,"+
				COOKIE_CTK+" text,"+
				COOKIE_GEO+" text,"+
				COOKIE_DVI+" text,"+
				KEYOFFLINE+" text,"+
				KEYONLINE+" text,"+
				LASTLOGIN+" integer default 0,"+
				FIRSTLOGIN+" integer default 0,"+
				LASTSIG+" integer default -1,"+
				SIGMODE+" integer default 0,"+
				TIMEDIFF+" text default '-0800',"+
				TOPICSPERP+" integer default 10,"+
				POSTSPERP+" integer default 10"+
			");"
		};
		
		// Run array of statements
		for( String qry : createTables )
			database.execSQL(qry);
		
		// Adding sigs for first timers
		database.execSQL(INSERT_DEF_SIG1);
		// The signature inserts have to come after the loop, because the sig table only exists
		// once its CREATE TABLE has run.
		database.execSQL(INSERT_DEF_SIG2);
		database.execSQL(INSERT_DEF_SIG3);
		database.execSQL(INSERT_DEF_SIG4);
		
		Timber.d("onCreate has just finished");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Timber.w("onUpgrade has been called");
		// Only an increase takes the step-by-step migration path; an equal or lower new version
		// falls through to the drop-and-recreate code below.
		if( newVersion > oldVersion ) {
			Timber.w("Upgrading database from version "+oldVersion+" to "+newVersion);
			
			// Apply each version step in turn; stop at the first failure
			boolean success = true;
			// One transaction wraps all the steps, so they are committed together or not at all.
			database.beginTransaction();
			// Step i+1 is the version being reached: going from 13 to 17 runs cases 14, 15, 16 and
			// 17 in that order. Versions without a case, such as 8 or anything below 6, pass with
			// no change. The loop exits as soon as success turns false, so later steps are
			// skipped.
			for(int i = oldVersion; i < newVersion && success; i++) {				
				switch(i+1){
					// Steps 6 and 7 add post_count and row_updated to topic_track, with the same
					// defaults onCreate gives them.
					case 6:
						try {
							database.execSQL("ALTER TABLE "+TABLE_TOPICT+" ADD COLUMN post_count integer default 0");
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					case 7:
						try {
							database.execSQL("ALTER TABLE "+TABLE_TOPICT+" ADD COLUMN row_updated integer default 0");
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					// Creates pm with the same columns as onCreate, for databases older than
					// version 9.
					case 9:
						try {
							database.execSQL(
								"CREATE TABLE "+TABLE_PM+
								"("+
									ROW_ID+" integer primary key autoincrement, "+
									MESSAGE_ID+" integer default -1,"+
									MESSAGE_TITLE+" text,"+
									USER+" text,"+
									MESSAGE+" text,"+
									MESSAGE_FOOTER+" text,"+
									AUTHOR+" text,"+
									URL+" text,"+
									LASTPOST+" integer default 0,"+
									SEENPOST+" integer default 0,"+
									TYPE+" text,"+
									STATUS+" integer default 0,"+
									ADDED+" integer default 0,"+
									LASTUPDATED+" integer default 0"+
								");"
							);
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					// Adds the poll text column to topic with no default, so existing rows get
					// null.
					case 10:
						try {
							database.execSQL("ALTER TABLE "+TABLE_TOPIC+" ADD COLUMN poll text");
						}
						catch ( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					// Blanks desc on every category row, and desc and type on every board row.
					case 11:
						try {
							database.execSQL("UPDATE "+TABLE_CAT+" SET desc=''");
							database.execSQL("UPDATE "+TABLE_BOARD+" SET desc='',type=''");
						}
						catch ( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					// Adds watching with default 1, so topics already tracked are treated as
					// watched.
					case 12:
						try {
							database.execSQL("ALTER TABLE "+TABLE_TOPICT+" ADD COLUMN watching integer default 1");
						}
						catch ( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					case 13:
						try {
							database.execSQL(
								"CREATE TABLE "+TABLE_LOGGER+
								"("+
									ROW_ID+" integer primary key autoincrement, "+
									DATESTAMP+" integer default 0,"+
									LEVEL+" text default 'V',"+
									TYPE+" text default '',"+
									MESSAGE+" text default '',"+
									SENT+" integer default 0"+
								");"
							);
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					// Creates sig and seeds the same four default rows that onCreate inserts, so
					// upgraded and fresh installs start with the same signatures.
					case 14:
						try {
							database.execSQL(
								"CREATE TABLE "+TABLE_SIG+
								"("+
									ROW_ID+" integer primary key autoincrement, "+
									USER+" text default '' NOT NULL,"+
									MESSAGE+" text,"+
									STATUS+" integer default 1,"+
									REMOVABLE+" integer default 1"+
								");"
							);
							
							// Creating new default sigs
							database.execSQL(INSERT_DEF_SIG1);
							database.execSQL(INSERT_DEF_SIG2);
							database.execSQL(INSERT_DEF_SIG3);
							database.execSQL(INSERT_DEF_SIG4);
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					// Creates gfuser without cookie_dvi; step 17 adds that column, which brings
					// the table up to onCreate's columns.
					case 15:
						try {
							// creating new gfuser table
							database.execSQL(
								"CREATE TABLE "+TABLE_USER+
								"("+
									ROW_ID+" integer primary key autoincrement, "+
									GFUSER+" text unique,"+
									GFBOARDUSER+" text,"+
									USER+" text,"+
									PASSWORD+" text,"+
									LEVEL+" integer default -1,"+
									COOKIE_AUTH+" text,"+
									COOKIE_CTK+" text,"+
									COOKIE_GEO+" text,"+									
									KEYOFFLINE+" text,"+
									KEYONLINE+" text,"+
									LASTLOGIN+" integer default 0,"+
									FIRSTLOGIN+" integer default 0,"+
									LASTSIG+" integer default -1,"+
									SIGMODE+" integer default 0,"+
									TIMEDIFF+" text default '-0800',"+
									TOPICSPERP+" integer default 10,"+
									POSTSPERP+" integer default 10"+
								");"							
							);
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					case 16:
						try {
							// Creating goto_postnum column
							database.execSQL("ALTER TABLE "+TABLE_TOPICT+" ADD COLUMN goto_postnum integer default -1");
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
					// Adds the cookie_dvi text column to gfuser, with no default.
					case 17:
						try {
							// Creating cookie_dvi column
							database.execSQL("ALTER TABLE "+TABLE_USER+" ADD COLUMN cookie_dvi text");
						}
						catch( SQLException e ) {
							success = false;
							Timber.e("onUpgrade:"+(i+1)+" "+e.getLocalizedMessage());
						}
						break;
				}
			}
			// setTransactionSuccessful is reached only when every step succeeded. endTransaction
			// then commits; otherwise it rolls back all the steps applied in this call, and the
			// failure is only logged, not thrown.
			if( success ) {
			    database.setTransactionSuccessful();
			    Timber.d("Completed database upgrade from version "+oldVersion+" to "+newVersion);
			}
			database.endTransaction();
			// Returning here keeps a successful or failed migration from falling into the
			// drop-and-recreate code.
			return;
		}
		
		// Drops seven tables (topic, topic_track, board, board_track, category, pm and logger),
		// losing their rows, then rebuilds the schema.
		Timber.d("ReCreating Database: Versions"+oldVersion+" to "+newVersion);
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_TOPIC);
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_TOPICT);
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_BOARD);
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_BOARDT);
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_CAT);
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_PM);
		database.execSQL("DROP TABLE IF EXISTS "+TABLE_LOGGER);
		// onCreate recreates every table and index and inserts the default signatures again.
		onCreate(database);		
	}

}
