package com.midador.yappy.utilities;

import java.util.Date;

public class TimeCompare {

	/**
	 * All values are in milliseconds, e.g. day = 86,400,000.
	 */
	public static long second = 1000;
	public static long minutes = 60 * second;
	public static long hour = 60 * minutes;
	public static long day = 24 * hour;
	
	public static boolean TimeElapsed(long mStamp, long timespan)
	{
		//Compares current time agains mStamp, if timespan has elapsed, return true
		//Otherwise return false
		
		Date date = new Date();
		
		long current = date.getTime();
		
		// Strictly greater: an elapsed time equal to timespan returns false, and so does a stamp
		// in the future.
		if( current - mStamp  > timespan)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
