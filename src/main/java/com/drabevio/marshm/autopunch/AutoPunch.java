/*
 * Records an automatic attendance punch from the device's position into table_41_frm. The
 * constructor either polls the location tracker on a worker thread and hands the fix to a Handler,
 * or, in the exception case, takes a fix at once and writes synchronously. generatequery checks a
 * three-minute window around the server-adjusted time and compares the fix with the last stored
 * punch position. It then either inserts a new row or deletes and re-inserts the previous row with
 * a widened time range and a higher punch count. After a write it stores the new position and asks
 * the web view to sync when online.
 */
package com.drabevio.marshm.autopunch;

import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drabevio.marshm.OwnLog;
import com.drabevio.marshm.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AutoPunch 
{
	
		String _formname = "table_41";
		String _userid = "";
		String _modulename = "Setup";
		private Context  _context = null;
		Handler handler =null;
		Location _cl = null;
		Runnable runn = null;
		Thread thread = null;
		/**
		 * Number of 500 ms polls the worker makes before falling back to the tracker's stored
		 * location; 12 gives a wait of at most about six seconds.
		 */
		int countsec  = 12;
		LocationTracker _locationtracker = null;
		boolean _isalreadyentered = false;
		long _intervaltime = 0l;

		public AutoPunch(Context activity,LocationTracker locationtracker,boolean isException,String exception)
		{
			setContext(activity);
			_intervaltime =  DacamUtil.getSelectedTimeInterval(activity);
			Log.i("AutoPunch","AutoPunch Start");
			 if(!isException)
			 {
				 _locationtracker = locationtracker;
				 // The no-argument Handler binds to the Looper of the thread running the
				 // constructor, so in this path generatequery runs on that thread, not on the
				 // polling worker. The location text passed is always empty here, so In_Location
				 // is stored as an empty string.
				 handler = new Handler() {
					        @Override
					        public void handleMessage(Message msg) {
					        	if(_cl != null)
					        	{
					        		String loc = "";
					        		Calendar cal = Calendar.getInstance();
					    			// The server offset is in minutes, so an offset of 330
					    			// subtracts 19,800,000 ms from the device time; generatequery
					    			// uses the same adjusted clock.
					    			int differentialOfTimeZones = DacamUtil.getServerOffsetValue(getContext()) * 60000;
					    			SimpleDateFormat df = new SimpleDateFormat(StringConstants.DATETIMEFORMAT);
					    			String datatime = df.format(cal.getTimeInMillis() - differentialOfTimeZones);
					    			DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt", datatime + " : Current Time for Start Auto Tracking Before Generate Query ", Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");	
					        		generatequery(loc,_cl.getLatitude()+"",_cl.getLongitude()+"");
					        	}
					            
					    }
					};
			    runn = new Runnable() 
			    {
					 
					@Override
					public void run() 
					{
						// Poll for a fresh fix for up to countsec * 500 ms
						for(int i=0;i<countsec;i++)
						{
							try
							{
								Thread.sleep(500);
								_cl = _locationtracker.getCurrentLocation();
								// Setting i to countsec ends the loop after the first non-null
								// fix, so a fix found on the third poll ends the wait after about
								// 1.5 s.
								if(_cl != null)
									i=countsec;
								
							}
							catch(Exception e)
							{
								Log.i("AutoPunch",getstacktrace(e));
							}
						}
						if(_cl == null)
						{
							_cl = _locationtracker.getLocation();
							
						}
					
						// Posting through the handler, rather than calling generatequery here,
						// moves the write off this worker thread; handleMessage skips the write if
						// _cl is still null.
						handler.sendMessageDelayed(handler.obtainMessage(), 0);
						
				    }
				};
				thread =  new Thread(runn);
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			 }
			 else
			 {
				 // _cl is always null in a new object, so the service's tracker gives the fix (the
				 // network provider's, or the one it last kept); with no fix at all no punch is written.
				 if(_cl == null)
						_cl = locationtracker.getLocation();
				 // In this path the exception argument becomes the row's In_Location value, and
				 // the write runs on the caller's thread.
				 if(_cl != null)
					 generatequery(exception,_cl.getLatitude()+"",_cl.getLongitude()+"");
			 }
		}

		private void performAutoSync() 
		{
			
			// Sync is triggered only when a connection exists, no sync is already running and a
			// web view has been registered with Util; otherwise the new row waits for a later
			// sync.
			if (DacamUtil.isConnectionAvailable(getContext()) && !DacamUtil.isSyncDataRunning())
			{
				Log.i("AutoPunch","performBackendSync called");
				if(Util.getWebView() != null)
					Util.getWebView().sendJavascript("processSyncOperation()");
			}
			
		}
        
		/**
		 * Writes one punch row for the given position, storing loc as In_Location; lat and lon
		 * must be decimal strings that parse as doubles. Nothing is written unless
		 * dbo.isValidIntervalPunch accepts the window.
		 */
		private void generatequery(String loc,String lat,String lon) 
		{
			DacamUtil.showMsg(getContext(), "generatequery");
			String values = "";
			String userid = DacamUtil.getUserTableId(getContext());
			String locationstring = "";
			SimpleDateFormat df = null;
			String datatime = "";
			Calendar cal = null;
			String tablename = "table_41_frm";
			int differentialOfTimeZones = 0;
			if(_locationtracker != null)
				_locationtracker.clearUpdatedLocation();
			DacamUtil.setLastTimeofServiceinMillisec(getContext(), false);
			long validinterval_time = 00l;
			String sdatatime = "";
			String edatatime = ""; 
			DBOperation dbo  = null;
			cal = Calendar.getInstance();
			differentialOfTimeZones = DacamUtil.getServerOffsetValue(getContext()) * 60000;
			df = new SimpleDateFormat(StringConstants.DATETIMEFORMAT);
			datatime = df.format(cal.getTimeInMillis() - differentialOfTimeZones);
			// The window is ±3 minutes: at an adjusted time of 10:00:00 the check spans 09:57:00
			// to 10:03:00.
			validinterval_time = 3*60*1000;
			sdatatime = df.format(cal.getTimeInMillis() - differentialOfTimeZones - validinterval_time);
			edatatime = df.format(cal.getTimeInMillis() - differentialOfTimeZones + validinterval_time);
			DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Interval Start Time  : "+sdatatime, Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");	
			DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Interval End Time : "+edatatime, Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");	
			locationstring = loc;
			dbo = new DBOperation(getContext());
			if(dbo == null && dbo.database == null)
				return;
			dbo.open();
			OwnLog.filewrite(getContext(), 0, "AutoPunch", "java isValidIntervalPunch", "validate punch : "+sdatatime+" to "+edatatime);
			if(dbo.isValidIntervalPunch(sdatatime,edatatime))
			{
				String rowid = "";
				String[] previouslatlon = null;
				Double lat1;
				Double lon1;
				Double lat2 = 0.0;
				Double lon2 = 0.0;
				rowid = dbo.getFormMaxId(getContext(), tablename);
				// The stored previous values hold latitude, longitude, row id and exception text
				// at indexes 0 to 3, in the order passed to setpreviousvalues below.
				previouslatlon = DacamUtil.getpreviousvalues(getContext());
				lat1 = Double.parseDouble(lat);
				lon1 = Double.parseDouble(lon);
				String execpval = previouslatlon[3];
				DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Current Latitude  : "+lat, Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");	
				DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Current longitude : "+lon, Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");
				DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Previous Latitude : "+previouslatlon[0], Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");	
				DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Previous longitude: "+previouslatlon[1], Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");
				// With no stored previous position, lat2 and lon2 stay 0.0, so the distance is
				// measured from 0,0 and almost any real fix counts as moved, starting a fresh
				// record.
				if(previouslatlon[0] != null && previouslatlon[1] != null && previouslatlon[0].length() > 0 && previouslatlon[1].length() > 0)
				{
					lat2 = Double.parseDouble(previouslatlon[0]);
					lon2 = Double.parseDouble(previouslatlon[1]);
				}
				SimpleDateFormat time = new SimpleDateFormat("hh:mm aa");
				String formattedTime = time.format(cal.getTime());
				double distance = distance(lat1, lon1, lat2, lon2);
				int distanceint = (int) distance;
				// The cast truncates, so 100.9 m still counts as not moved.
				if(distanceint > 100)
				{
					 // Moved: the range restarts at the current clock time, the count resets to 1
					 // and the row id from getFormMaxId is kept, so a new row is added.
					 execpval = formattedTime;
					 DacamUtil.setPunchCount(getContext(), 1);
				}
				else
				{
					// Still near the previous punch: replace that record with an extended time range
					rowid = previouslatlon[2];
					// Example: "09:10 AM - 09:15 AM(2)" splits to "09:10 AM", which keeps the
					// start of the range, and its count rises to 3. A single time "09:10 AM(1)"
					// instead loses its last three characters to become "09:10 AM", and its count
					// rises to 2. At 09:20 either becomes "09:10 AM - 09:20 AM", and the new count
					// is appended below.
					if(execpval.indexOf("-") > -1)
					{
						execpval = execpval.split("-")[0];
					}
					execpval = execpval.trim();
					if(execpval.indexOf("(") > -1)
					{
						execpval = execpval.substring(0,execpval.length() - 3);
					}
					DacamUtil.setPunchCount(getContext(),DacamUtil.getPunchCount(getContext()) + 1);
					execpval = execpval + " - "+formattedTime;
					// Deleting the previous row by its id before the insert below lets the
					// replacement row reuse the same id.
					String delquery = "delete from table_41_frm where table_41_id = "+sqlLiteral(rowid);
					DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Delete Query: "+delquery, Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");
					dbo.deleteAutoPunchRecord(delquery);
				}
				// The suffix records the punch count, e.g. "09:10 AM(1)" for a fresh punch.
				execpval = execpval +"("+DacamUtil.getPunchCount(getContext())+")";
				// Saved before the insert, so the next punch compares against this position and
				// can find this row id again.
				DacamUtil.setpreviousvalues(getContext(),lat,lon,rowid,execpval);
				DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Exception Value: "+execpval, Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");
				String query = "insert into "+tablename+" (table_41_id,In_Time,Exception,In_Location,In_Location_latitude,In_Location_longitude,table_6_3_table_6_id,table_6_0_table_6_id,createdon,table_6_1_table_6_id,updatedon,table_6_2_table_6_id,viewedon) values";
				// Values follow the column list order: the user table id fills all four table_6
				// columns, and the adjusted time fills In_Time, createdon, updatedon and viewedon.
				values += sqlLiteral(rowid)+",";
				values += sqlLiteral(datatime)+",";
				values += sqlLiteral(execpval)+",";
				values += sqlLiteral(locationstring)+",";
				values += sqlLiteral(lat)+",";
				values += sqlLiteral(lon)+",";
				values += sqlLiteral(userid)+",";
				values += sqlLiteral(userid)+",";
				values += sqlLiteral(datatime)+",";
				values += sqlLiteral(userid)+",";
				values += sqlLiteral(datatime)+",";
				values += sqlLiteral(userid)+",";
				values += sqlLiteral(datatime);
				values = "("+values+");";
				query += values;	
				OwnLog.filewrite(getContext(), 0, "AutoPunch", "generatequery", "query: "+query);
				DacamUtil.logFileOperation(getContext(), "MOBAPPSLOG.txt",datatime+" : Insert Query: "+query, Util.getPackageNameString(getContext()) +"/"+DacamUtil.getAppid(getContext())+"/");
				dbo.insertAutoPunchRecord(query);
				// After the insert, the row id is recorded as the form's modified and maximum id,
				// and the database is closed before the sync is triggered.
				dbo.updateFormwisemodifiedTable(datatime,rowid);
				dbo.updateFormMaxId(tablename,rowid);
				dbo.close();
				DacamUtil.setLastTimeofAutoPunchServiceinMillisec(getContext(), DacamUtil.getLastTimeofServiceinMillisec(getContext()));
				performAutoSync();
			}
			else
			{
				dbo.close();
			}
			
		}
		
		// Great-circle distance in metres
		private double distance(double lat1, double lon1, double lat2, double lon2) 
		{
		    double theta = lon1 - lon2;
		    double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		    dist = Math.acos(dist);
		    dist = rad2deg(dist);
		    // Degrees of arc times 60 give nautical miles, and times 1.1515 give statute miles;
		    // the return multiplies by 1609.344 for metres, so one degree of arc is about 111,190
		    // m.
		    dist = dist* 60 * 1.1515;
		    
		    return (dist* 1609.344);
		  }

		private double deg2rad(double deg) 
		{
			return (deg * Math.PI / 180.0);
		}

		private double rad2deg(double rad) 
		{
		    return (rad * 180 / Math.PI);
		 }
		
		protected void setContext(Context cont)
		{
			_context = cont;
			
		}
		protected Context getContext()
		{
			return _context;
			
		}
		
		  
		private static String sqlLiteral(String value)
		{
			// sqlEscapeString wraps the text in single quotes and doubles any quote inside;
			// String.valueOf turns null into the text null, which is stored as 'null' rather than
			// SQL NULL.
			return DatabaseUtils.sqlEscapeString(String.valueOf(value));
		}

		private static String getstacktrace(Exception e)
		  {
		      return Log.getStackTraceString(e);
		  }  
}
