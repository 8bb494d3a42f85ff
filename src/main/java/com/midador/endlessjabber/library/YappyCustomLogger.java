/*
 * Acts as the file sink for YappyLogger, appending each line to log.txt under the app's folder on
 * external storage. Its constructor points the imported logger library at the same folder. Lines
 * are written only while the log-events preference is on.
 */
package com.midador.endlessjabber.library;

import android.content.Context;
import android.os.Environment;

import com.klinker.android.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class YappyCustomLogger extends ICustomLogger{
	public YappyCustomLogger() {
		Log.setPath(new File(Environment.getExternalStorageDirectory(), "Android/data/com.midador.endlessjabber/").getAbsolutePath());
	}
	
	public void appendLog(Context context, String level, String tag, String message) {
		if (SharedLibraryPreferences.GetLogEvents(context)) {
			String tmpMessage = "";
			
			try {
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss a");
				String formattedDate = df.format(c.getTime());
				// With the 24-hour pattern plus a marker, a debug line comes out like D|14:05:09
				// PM|NetworkPinger| NetworkPinger called, one per line.
				tmpMessage = formattedDate + "|" + tag + "| " + message + "\n";
				
		        File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.midador.endlessjabber/");
			    // Creates the folder on first use; the stream, opened in append mode, creates or
			    // extends log.txt itself.
			    if (!root.exists()) {
			        root.mkdirs();
			    }
			    File file = new File(root, "log.txt");
		    	try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true))) {
		       osw.write(level + "|" + tmpMessage);
		       osw.flush();
		    	}
		    } catch(IOException e) {
		    	// Failures go only to the platform log, so a broken file never reaches the caller.
		    	android.util.Log.e("Exception", "File write failed: " + e.toString()); 
		    }
			
		}
	}
}
