/*
 * Deletes CSV reports kept under a trekken folder in external storage and records the time of the
 * last deletion.
 */
package app.network.transfer;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportFile {

	/**
	 * Computed once, when the class loads.
	 */
	public static String folderPath = Environment.getExternalStorageDirectory().toString()+ "/trekken";
	public static String lastUpdated = new SimpleDateFormat("dd/MM/yyy - HH:mm",Locale.US).format( new Date());
	
	
	public static void deleteReport(String fileName){
		File file = new File(folderPath+ "/" + fileName+".csv");
		file.delete();
		// Refreshed even when the delete fails.
		ReportFile.lastUpdated = new SimpleDateFormat("dd/MM/yyy - HH:mm",Locale.US).format( new Date());
	}
}
