package norsavo;

import java.io.OutputStream;
import java.util.Arrays;

public class Main {
	public static void main(String[] args) {
		OutputStream outputStream = null;
		byte[] data = null;
		
		// convert the outputStream to byte array
		 data = outputStream.toString().getBytes();
		 

		// Prints each byte as a signed decimal in a bracketed list.
		System.out.println(Arrays.toString(data));
	}
}
