/*
 * Formats signed durations as clock strings. getTime takes milliseconds and getTimeSeconds takes
 * seconds. Both return "m:ss" under an hour and "h:mm:ss" from an hour up, with a leading minus
 * for negative input.
 */
package com.brivivik.whs.util;

import java.util.Date;

public class TimeExtensions
{
    public static Date getTimeDate(long milisec)
    { 
    	Date result = null;
    	
        return result;
    }
    
    //***methods for millisec time***//
    public static String getTime(long value)
    {
    	boolean negative = false;
    	if (value < 0)
    		negative = true;
    		
        String toRet;
        // The sign is taken off first so the divisions and modulos below work on a non-negative
        // value and the minus is prefixed once.
        value = negative? -value : value;
        // get seconds, minutes and hours for this time
        final int totalSeconds = (int) (value / 1000);
        final int seconds = totalSeconds % 60;
        final int totalminutes = totalSeconds / 60;
        // Example: -3723000 ms gives 3723 seconds, seconds 3, totalminutes 62, hours 1 and minutes
        // 2, which formats as "-1:02:03".
        final int hours = totalminutes / 60;
        final int minutes = totalminutes % 60;

        // Minutes are zero-padded only here, so 65000 ms gives "01:05", while the hour field below
        // is never padded.
        if (hours == 0)
        {
        	toRet = String.format("%s%02d:%02d", negative ? "-" : "", minutes, seconds);
        }
        else
        {
        	toRet = String.format("%s%d:%02d:%02d", negative ? "-" : "", hours, minutes, seconds);
        }

        return toRet;
    }
    
    public static String getTimeSeconds(long value)
    {
		boolean negative = false;
		if (value < 0)
			negative = true;
    		
        String time;
        value = negative? -value : value;
        // get seconds, minutes and hours for this time
        final int totalSeconds = (int) (value);
        final int seconds = totalSeconds % 60;
        final int totalminutes = totalSeconds / 60;
        final int hours = totalminutes / 60;
        final int minutes = totalminutes % 60;

        if (hours == 0)
        {
            time = String.format("%s%02d:%02d", negative ? "-" : "", minutes, seconds);
        }
        else
        {
            time = String.format("%s%d:%02d:%02d", negative ? "-" : "", hours, minutes, seconds);
        }

        return time;
    }
}
