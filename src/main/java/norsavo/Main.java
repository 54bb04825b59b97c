package norsavo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import org.joda.time.DateTime;

public class Main {
	// Arguments: <reportName> <PDF|EXCEL> [applicantId] [applicationId] [archive_datefrom]
	// [archive_dateto] [batch_object_id] [app_id] [job_obj_id]; a missing or empty one is null.
	public static void main(String[] args) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Properties rbConfig = new Properties();
		try (FileInputStream in = new FileInputStream("svarog.properties")) {
			rbConfig.load(in);
		}
		GeneratePdf.executeReport(rbConfig, args[0], toLong(arg(args, 2)), toLong(arg(args, 3)), arg(args, 4),
				arg(args, 5), arg(args, 6), arg(args, 7), toLong(arg(args, 8)), args[1], new DateTime(),
				outputStream, null);
		
		// convert the outputStream to byte array
		byte[] data = outputStream.toByteArray();
		 

		// Prints each byte as a signed decimal in a bracketed list.
		System.out.println(Arrays.toString(data));
	}

	private static String arg(String[] args, int i) {
		return i < args.length && !args[i].isEmpty() ? args[i] : null;
	}

	private static Long toLong(String value) {
		return value == null ? null : Long.valueOf(value);
	}
}
