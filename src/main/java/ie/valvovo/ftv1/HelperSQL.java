/*
 * Opens the "reminders.db" SQLite database through SQLiteOpenHelper. The first time it is created,
 * it builds a REMIND table with an autoincrement id, channel and programme text, an integer start
 * time and a DoneYN flag that defaults to 0.
 */
package ie.valvovo.ftv1;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HelperSQL extends SQLiteOpenHelper 
{

	private static final String DB_NAME = "reminders.db";
	private static final int DB_VERSION = 1;
	
	
	public HelperSQL(Context context) 
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		String sSQL = "create table REMIND (RemID integer primary key autoincrement,ChanCode text, ChanName text, ProgName text, StartTime integer, DoneYN integer default 0);";
		db.execSQL(sSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	

}
