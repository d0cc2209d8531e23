/*
 * Prints the current local time once to standard output in a yyyy-MM-dd'T'HH:mm:ss pattern with a
 * literal Z appended.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestTime {

	public static void main(String[] args) {
		
		
		SimpleDateFormat oldTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

		Date datum = new Date();		
		
		System.out.println(oldTimeFormat.format(datum));
		
	}

}
