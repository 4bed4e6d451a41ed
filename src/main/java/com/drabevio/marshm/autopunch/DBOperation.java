/*
 * Wraps the app's SQLite database behind a process-wide DBOperation instance returned by
 * getInstance, with DBController supplying the connection. Callers run open() to set the shared
 * database field before most queries and close() afterwards. deleteAutoPunchEntries and
 * updateDataSyncHistoryTable fetch their own handle instead, and showNotification opens and closes
 * around itself. The methods keep per-table id counters in idgenerator, queue auto-punch SQL in
 * datasyncquerydetails, hold one current row in LocationEntryTable and track per-form change times
 * in formwisemodifiedddetails. Failures in construction, open, close and the auto-punch statements
 * are logged rather than thrown.
 */
package com.drabevio.marshm.autopunch;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.drabevio.marshm.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DBOperation {

	// Database fields
	public SQLiteDatabase database;
	private DBController dbcontroller;
	private static DBOperation _dbop = null;
	/**
	 * True after a successful open() until close(); deleteAutoPunchEntries and
	 * updateDataSyncHistoryTable use it to decide whether to close their handle.
	 */
	private boolean _isopened = false;

	private Context _context = null;

	int trycount = 0;

	/**
	 * Every construction overwrites the shared instance, including direct new calls. If the helper
	 * throws, dbcontroller stays null, and when the trace contains SQLITEDATABASELOCKED the
	 * DBController singleton is closed.
	 */
	public DBOperation(Context context) {
		_context = context;
		try
		{
			dbcontroller = new DBController(context);
			
		}
		catch(Exception e)
		{
			String log=  DacamUtil.getstacktrace(e);
			if(log.contains(StringConstants.SQLITEDATABASELOCKED))
			{
				DBController.getInstance(context).close();
			}
			
			Log.e("DBOperation Error: ", log);
		}

		_dbop = this;
	}

	public static DBOperation getInstance(Context context) {

		if (_dbop == null)
			_dbop = new DBOperation(context);

		return _dbop;
	}

	/**
	 * A failed getWritableDatabase is logged, not thrown, leaving _isopened false and database at
	 * its previous value, possibly null.
	 */
	public void open() throws SQLException {
		try
		{
			
			
			database = dbcontroller.getWritableDatabase();
			
			_isopened = true;
		}
		catch(Exception e)
		{
			String log=  DacamUtil.getstacktrace(e);
			if(log.contains(StringConstants.SQLITEDATABASELOCKED))
			{
				DBController.getInstance(_context).close();
				
				
			}
			Log.e("DBOperation Error: ", log);
			
		}
	}

	/**
	 * close() does not clear database, so the open state comes from _isopened.
	 */
	public boolean isAlreadyOpened() {

		if(database !=null)
		{
			return _isopened;
		}
		else
			return false;
	}

	public void close() {

		try
		{
			if(dbcontroller != null)
			{
				dbcontroller.close();
				
			}
		}
		catch(Exception e)
		{
			String log=  DacamUtil.getstacktrace(e);
			Log.e("DBOperation Error: ", log);
		}
		_isopened = false;
	}

	private String getTag() {
		return "DBOperation";
	}

	public boolean isColumnAvailable(String tableName, String columnname) {

		if(tableName.startsWith("table_") && !tableName.contains("_frm"))
		{
			tableName +="_frm";
		}
		
		boolean ispresent = false;

		String cmd = "pragma table_info(" + tableName + ");";
		Cursor cur = database.rawQuery(cmd, null);
		if (cur.moveToFirst()) {
			do {

				String column = cur.getString(cur.getColumnIndex("name"));
				if (column.equals(columnname)) {
					ispresent = true;
				}
			} while (cur.moveToNext() );
		}
		cur.close();

		return ispresent;
	}

	/**
	 * Returns the stored counter plus one without advancing it. With stored "7" and prefix P the
	 * result is "P_8"; for table_45_frm and table_46_frm it is "8". A missing row is inserted as
	 * '0', so the first call gives "P_1". The Context argument is unused; the prefix comes from
	 * _context.
	 */
	public String getFormMaxId(Context contex, String tablename) {
		
		int maxid = 0;
		
		String maxidstr = "";
		 
		String sql = "select id from idgenerator where tablename=?";
		Cursor cursor = database.rawQuery(sql, new String[] { tablename });
		if (cursor.moveToFirst()) 
		{
			maxidstr = cursor.getString(0);
		} 
		else 
		{
			String ssql = "insert into idgenerator(tablename,id) values(?,'0')";
			database.execSQL(ssql, new Object[] { tablename });
		}
		
		cursor.close();

		if (!maxidstr.equals("")) 
		{
			maxid =  Integer.parseInt(maxidstr);
		}
	 
		maxid++;
		
		String idprefix = DacamUtil.getMobileId(_context);
		
		String maxidvalue = idprefix +"_"+ maxid ;

		if (tablename.equals("table_45_frm") || tablename.equals("table_46_frm")) 
		{
			maxidvalue = maxid +"";
		}
		
		return maxidvalue;
	}
	
	/**
	 * Same as the overload above, without the Context parameter.
	 */
	public String getFormMaxId(String tablename) {
		
		int maxid = 0;
		
		String maxidstr = "";
		
		String sql = "select id from idgenerator where tablename=?";
		
		Cursor cursor = database.rawQuery(sql, new String[] { tablename });
		
		if (cursor.moveToFirst()) 
		{
			maxidstr = cursor.getString(0);
		} 
		else 
		{
			String ssql = "insert into idgenerator(tablename,id) values(?,'0')";
			
			database.execSQL(ssql, new Object[] { tablename });
		}
		
		cursor.close();

		if (!maxidstr.equals("")) 
		{
			maxid =  Integer.parseInt(maxidstr);
		}
	 
		maxid++;
		
		String idprefix = DacamUtil.getMobileId(_context);
		
		String maxidvalue = idprefix +"_"+ maxid ;

		if (tablename.equals("table_45_frm") || tablename.equals("table_46_frm")) 
		{
			maxidvalue = maxid +"";
		}
		 
		return maxidvalue;
	}
	
	/**
	 * Queues the statement in datasyncquerydetails, then runs it, in one try: if the queue insert
	 * fails the statement is not run, and if the statement fails its queue row stays. The id is
	 * max id plus one, desc gets '' only when that column exists, status starts empty, and
	 * transactionid is the last value set, "0" by default.
	 */
	public void insertAutoPunchSyncQueryDetails(String formname,String tableid,String action,String query) {
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat(StringConstants.DATETIMEFORMAT,Locale.US);
		String currenttime = df.format(c.getTime());
				
		String  transid = getDataSyncTransactionId();
		String id = getNextIdValue("datasyncquerydetails", "id");

		String status = "";
		
		String descfield ="";
		String descvalue ="";
		
		if(isColumnAvailable("datasyncquerydetails", "desc"))
		{
			descfield =",desc";
			descvalue =",''";
		}
		
		// Values are bound so the stored query text cannot break the statement
		String sql = "insert into datasyncquerydetails(id,transactionid,formname,query,tableid,action,createdtime,status"+descfield+") values(?,?,?,?,?,?,?,?"+descvalue+");";
		
		try
		{
			database.execSQL(sql, new Object[] { id, transid, formname, query, tableid, action, currenttime, status });
			database.execSQL(query);
		
		}
		catch(Exception e)
		{
			Log.e("insertAutoPunchSyncQueryDetails", DacamUtil.getstacktrace(e));
		}
		
	}
	
	public void insertAutoPunchRecord(String query) {
		
		try
		{
			database.execSQL(query);
			
		}
		catch(Exception e)
		{
			Log.e("insertAutoPunchRecord", DacamUtil.getstacktrace(e));
		}
	}
	
	

	public void deleteAutoPunchRecord(String query) {

		try
		{	
			database.execSQL(query);
		}
		catch(Exception e)
		{
			Log.e("DeleteAutoPunch: "+query, DacamUtil.getstacktrace(e));
		}

	}
	
	/**
	 * Held only in this instance's memory.
	 */
	String _synctranid = "0";
	
	public void setDataSyncTransactionId(String id)  
	{
		_synctranid =  id;
	}
	
	public String getDataSyncTransactionId()  
	{
		return _synctranid;
	}
	
	/**
	 * Returns one more than the largest numeric value of fieldname, as text. An empty table gives
	 * a NULL max and so "0"; a max of 12 gives "13"; a max whose text has a non-digit, such as
	 * "12.5" or "-3", also yields "0".
	 */
	public String getNextIdValue(String formname,String fieldname)
	{
		int nextid = 0; 
		
		 
		String sql = "select max(cast("+fieldname+" as signed)) from " + formname ;
			 
		Cursor cursor = database.rawQuery(sql, null);
		
		cursor.moveToFirst();
		
		if(cursor.getCount()>0)
		{
			String id = cursor.getString(0);

			if (id != null && isNumeric(id)) 
			{
				nextid = Integer.parseInt(id);
			
				nextid++;
			} 
		}
			
		cursor.close();
		
		return nextid+"" ;
			 
	}
	
	/**
	 * Returns id, Exception, and in-latitude and longitude of the most recently created
	 * table_41_frm row; all four entries stay null when the table is empty. datatime only prefixes
	 * the log line.
	 */
	public String[] getPreviousLatLon(Context context, String datatime)
	{
		// Script with static inputs

		String[] loc_details = new String[4];
		String sql = "select table_41_id, Exception, In_Location_latitude, In_Location_longitude from table_41_frm order by createdon desc limit 1";

		Cursor cursor = database.rawQuery(sql, null);

		DacamUtil.logFileOperation(context, "MOBAPPSLOG.txt", datatime +" : Select SQL  : "+sql, Util.getPackageNameString(context)+"/"+DacamUtil.getAppid(context)+"/");

		if (cursor.moveToFirst()) 
		{
			loc_details[0] = cursor.getString(0);
			loc_details[1] = cursor.getString(1);
			loc_details[2] = cursor.getString(2);
			loc_details[3] = cursor.getString(3);
		}

		cursor.close();

		return loc_details;

	}
	/**
	 * True for the empty string, since the loop has nothing to reject; Character.isDigit also
	 * accepts non-ASCII digits.
	 */
	public static boolean isNumeric(String str)
	{
		boolean result = false; 

		for (char c : str.toCharArray())
		{
			if(!Character.isDigit(c))
				return result;
		}

		result = true;

		return result;
	}
	/**
	 * Keeps the piece after the first underscore: "P_9" stores "9" and "9" stays "9". With several
	 * underscores only the second piece is kept. The insert fills columns by position, so
	 * idgenerator must list tablename then id.
	 */
	public void updateFormMaxId(String tablename, String val) {

		if(val.contains("_"))
		{
			val = val.split("_")[1];			
		}

		String sql = "select id from idgenerator  where tablename=?";
		Cursor retarr = database.rawQuery(sql, new String[] { tablename });
		
		if (retarr.getCount()>0) 
		{
			sql = "update idgenerator set id=? where tablename=?";		
			database.execSQL(sql, new Object[] { val, tablename });
		}
		else {

			sql = "insert into idgenerator values (?, ?);";
			database.execSQL(sql, new Object[] { tablename, val });
		}		
		retarr.close();
	}
	
	/**
	 * Removes queued table_41_frm statements whose numeric id is at most lastsyncid, e.g. "40"
	 * drops ids 1–40 and keeps 41 onward.
	 */
	public void deleteAutoPunchEntries(String lastsyncid)
	{
		// getWritableDatabase returns the helper's cached handle, the one in the field too, so it
		// is closed only when open() did not open it.
		SQLiteDatabase database = dbcontroller.getWritableDatabase();
		String delsql = "delete FROM datasyncquerydetails where formname ='table_41_frm' and cast(id as unsigned) <= ?";
		database.execSQL(delsql, new Object[] { lastsyncid });
		if(!_isopened)
			database.close();
		
	}
	
	/**
	 * Same own-handle pattern as deleteAutoPunchEntries; sets web_sync_time of the table_41 row
	 * only.
	 */
	public void updateDataSyncHistoryTable(String updatedtime) {
		SQLiteDatabase database = dbcontroller.getWritableDatabase();
		String sql = "update datasynchistory set web_sync_time = ? where formname = 'table_41'";
		database.execSQL(sql, new Object[] { updatedtime });
		if(!_isopened)
			database.close();
	}
	
	/**
	 * Appends the id quoted and comma-terminated, so ids 5 then 6 leave idlist ending in
	 * "'5','6',"; when no row exists yet, the row is inserted with "'5',".
	 */
	public void updateFormwisemodifiedTable(String updatedtime,String id) {
		String sql = "select * from formwisemodifiedddetails where formname = 'table_41'";
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor.moveToFirst())
		{
			sql = "update formwisemodifiedddetails set updated_time = ?, idlist = idlist || ? where formname = 'table_41'";
			database.execSQL(sql, new Object[] { updatedtime, "'" + id + "'," });	
		}
		else {
			sql = "insert into formwisemodifiedddetails (formname,updated_time, idlist) values('table_41',?, ?)";
			database.execSQL(sql, new Object[] { updatedtime, "'" + id + "'," });	
		}
		cursor.close();
		
	}
	
	/**
	 * True when some form other than table_41 changed after its last mobile sync. Forms without a
	 * datasynchistory row never count, because the comparison with a NULL sync time is not true.
	 */
	public boolean isOfflineRecordsAvailable()
	{
		String sql = "select m.formname,s.mobile_sync_time,m.updated_time from formwisemodifiedddetails m left join datasynchistory s on s.formname = m.formname where m.updated_time > s.mobile_sync_time and m.formname != 'table_41'";
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor.moveToFirst())
		{
			cursor.close();
			return true;
		}
		else
		{
			cursor.close();
			return false;
		}
	}
	
	/**
	 * Calls open() and close() itself, so afterwards _isopened is false even if the caller had
	 * opened the database. The first column must equal "true"; an empty table counts as show.
	 */
	public boolean showNotification()
	{
		boolean show = false;
		
		open();
		
		String sql = "select * from notificationstatus" ;
		Cursor cursor = database.rawQuery(sql, null);
		
		cursor.moveToFirst();
		
		if(cursor.getCount()>0)
		{			
			// status contains true or false
			if(cursor.getString(0).equals("true"))
				show = true; 
		}
		else 
		{
			//the notification table is empty. show the notification atleast once
			show = true; 
		}
		
		cursor.close();
		
		close();
		
		return show;
	}
	
	/**
	 * Keeps LocationEntryTable at one row: the update has no WHERE and rewrites every row, while
	 * the first call inserts. location and notes are written empty, coordinates as Java decimal
	 * text.
	 */
	public void updateLocationEntryTable(Location location) 
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat(StringConstants.DATETIMEFORMAT,Locale.US);
		String updatedtime = df.format(c.getTime());
		
		String locationstr = "";
		String latitude =  "" + location.getLatitude();
		String longitude = "" + location.getLongitude();
		String notes = "";
		
		String sql = "select * from LocationEntryTable";
		
		Cursor cursor = database.rawQuery(sql, null);
		
		if(cursor.moveToFirst()) {
			
			sql = "update LocationEntryTable set datetime = '"+updatedtime+"', location = '"+locationstr+"', latitude = '"+latitude+"', longitude = '"+longitude+"', notes = '"+notes+"'";			
			database.execSQL(sql);
			
		} else {
			
			sql = "insert into LocationEntryTable (datetime,location,latitude,longitude,notes) values('"+updatedtime+"', '"+locationstr+"', '"+latitude+"', '"+longitude+"', '"+notes+"')";
			database.execSQL(sql);
		}
		
		cursor.close();
	}
	
	/**
	 * Returns location, latitude, longitude, datetime and notes of the first row in that order, or
	 * an empty list when there is no row.
	 */
	public ArrayList<String> getLastLocationDetails() 
	{
		// Script with static inputs
		ArrayList<String> loc_details = new ArrayList<String>();
		String sql = "select location,latitude,longitude,datetime,notes from LocationEntryTable";
		
		Cursor cursor = database.rawQuery(sql, null);
		
		int i=0;
		if (cursor.moveToFirst()) 
		{
			loc_details.add(i,cursor.getString(0));
			i++;
			loc_details.add(i,cursor.getString(1));
			i++;
			loc_details.add(i,cursor.getString(2));
			i++;
			loc_details.add(i,cursor.getString(3));
			i++;
			loc_details.add(i,cursor.getString(4));
		}
		
		cursor.close();
		
		return loc_details;
	}
	
	/**
	 * True only when the database field is set and no table_41_frm row has updatedon between the
	 * two values inclusive; one matching row makes it false.
	 */
	public boolean isValidIntervalPunch(String sdatatime, String edatatime)
	{
		boolean isvalid = true;
		
		String sql  = "select * from table_41_frm where updatedon between ? and ? limit 2";
		
		if(database!=null)
		{
	 		Cursor cursor = database.rawQuery(sql, new String[] { sdatatime, edatatime });
	        if (cursor.moveToFirst()) 
	        {
	        	isvalid = false;
	            
	        }
	        cursor.close();	 
	        
		}
		else
	    {
			isvalid = false;
	    }
	
		return isvalid;
	}
}
