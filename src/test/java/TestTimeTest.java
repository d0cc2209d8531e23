/*
 * Runs TestTime.main with standard output captured, restores the console in finally, and checks
 * that the trimmed output is a single timestamp of the form yyyy-MM-ddTHH:mm:ssZ.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestTimeTest {

	@Test
	public void vypiseCasVeStaremFormatu() {
		PrintStream puvodni = System.out;
		ByteArrayOutputStream vystup = new ByteArrayOutputStream();
		System.setOut(new PrintStream(vystup));
		try {
			TestTime.main(new String[0]);
		} finally {
			System.setOut(puvodni);
		}
		assertTrue(vystup.toString(), vystup.toString().trim().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
	}
}
