/*
 * Tests report generation through GeneratePdf.executeReport and Main.main against the live
 * database named in svarog.properties. Each test starts from freshly loaded settings, and report
 * output lands in the shared buffer out, which run and params reset before every call. PDF output
 * is checked by inflating its first stream and looking for drawn text, and Excel output by reading
 * xl/sharedStrings.xml from the zip. Parameter and compilation tests copy the Params.jrxml
 * resource into a temporary directory under several names and point print.jrxml_path at it.
 */
package norsavo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Needs the PostgreSQL database that svarog.properties names (.ci/run starts it).
class GeneratePdfTest {

	/**
	 * Passed as the reference date on every call; the Params report prints it as a Timestamp when
	 * the applicant and application filters apply.
	 */
	static final DateTime REF_DATE = new DateTime(2020, 1, 2, 3, 4, 5);

	@TempDir
	Path dir;
	/**
	 * Reloaded in setUp, so a test may set or remove properties without affecting later tests.
	 */
	Properties config = new Properties();
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeEach
	void setUp() throws Exception {
		try (InputStream in = new FileInputStream("svarog.properties")) {
			config.load(in);
		}
	}

	@Test
	void mainPrintsExactlyThePdfBytes() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Main.main prints the document through System.out; restoring it in finally keeps a
		// failure from leaving output redirected.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[] { "ReportControls", "PDF", "", "42" });
		} finally {
			System.setOut(stdout);
		}
		String list = printed.toString().trim();
		// The printed form is a bracketed list such as "[37, 80]", which splits into "37" and
		// "80", the bytes of "%P".
		String[] numbers = list.substring(1, list.length() - 1).split(", ");
		byte[] pdf = new byte[numbers.length];
		for (int i = 0; i < pdf.length; i++) {
			pdf[i] = Byte.parseByte(numbers[i]);
		}
		// ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets, which the
		// xref check needs.
		String text = new String(pdf, ISO_8859_1);
		assertTrue(text.startsWith("%PDF"));
		// The cross-reference table sits at the byte offset the trailer names only when no byte changed.
		int xref = Integer.parseInt(text.substring(text.lastIndexOf("startxref") + 9, text.lastIndexOf("%%EOF")).trim());
		assertTrue(text.startsWith("xref", xref));
		// "(42)Tj" is the application id 42 drawn as text on the page.
		assertTrue(pdfContent(pdf).contains("(42)Tj"));
	}

	@Test
	void writesPdfAndExcel() throws Exception {
		assertEquals(0L, run("ReportControls", "PDF", 42L, null));
		assertTrue(pdfContent(out.toByteArray()).contains("(42)Tj"));
		assertEquals(0L, run("ReportControls", "EXCEL", 42L, null));
		// The cell value 42 appears as ">42<" inside a shared string element.
		assertTrue(sharedStrings().contains(">42<"));
	}

	@Test
	void eachFilterSetsItsParametersAndALaterOneReplacesTheEarlier() throws Exception {
		// Both names get the same template, so any difference between the first two results comes
		// from the report name alone.
		copyParams("Params", "ReportControls");
		// The template prints $P{path}, the template directory with a trailing slash, followed by
		// a space.
		String path = dir + "/ ";
		assertEquals(path + "7 null null null null null null null null", params("ReportControls", 3L, 7L, null, null, null, null, null));
		assertEquals(path + "null 7 3 " + new Timestamp(REF_DATE.getMillis()) + " null null null null null",
				params("Params", 3L, 7L, null, null, null, null, null));
		assertEquals(path + "null null null null 2020-01-01 2020-12-31 null null null",
				params("Params", 3L, 7L, "2020-01-01", "2020-12-31", null, null, null));
		assertEquals(path + "null null null null null null B1 null null",
				params("Params", 3L, 7L, "2020-01-01", "2020-12-31", "B1", null, null));
		assertEquals(path + "null null null null null null null 9 null",
				params("Params", 3L, 7L, "2020-01-01", "2020-12-31", "B1", null, 9L));
		assertEquals(path + "null null null null null null null null 5",
				params("Params", 3L, 7L, "2020-01-01", "2020-12-31", "B1", "5", 9L));
	}

	@Test
	void compilesEveryMissingOrOlderJasper() throws Exception {
		// Only Params is run, yet Other must be compiled too.
		copyParams("Params", "Other");
		params("Params", null, null, null, null, "B1", null, null);
		assertTrue(Files.exists(dir.resolve("Other.jasper")));
		Path jrxml = dir.resolve("Params.jrxml");
		Files.writeString(jrxml, Files.readString(jrxml).replace("$P{path} + \" \"", "\"changed \" + $P{path}"));
		// Dating the template ten seconds after its compiled file makes that file stale, so the
		// changed expression must appear.
		jrxml.toFile().setLastModified(dir.resolve("Params.jasper").toFile().lastModified() + 10000);
		assertTrue(params("Params", null, null, null, null, "B1", null, null).startsWith("changed " + dir));
	}

	@Test
	void usesAndClosesAHandedInConnection() throws Exception {
		Connection conn = connect();
		// A connection opened from the settings would fail.
		config.setProperty("conn.string", "jdbc:postgresql://localhost:1/none");
		// Success here proves the handed-in connection was used, because opening one from the
		// settings would fail.
		assertEquals(0L, run("ReportControls", "PDF", 42L, conn));
		assertTrue(conn.isClosed());
	}

	@Test
	void refusesWhatIsWrong() throws Exception {
		copyParams("x");
		Files.createDirectory(dir.resolve("reports"));
		config.setProperty("print.jrxml_path", dir.toString());
		// The bare template runs when the directory is valid; each later call breaks one condition
		// and expects -1000.
		assertEquals(0L, run("x", "PDF", null, null));
		Connection closed = connect();
		closed.close();
		assertEquals(-1000L, run("x", "PDF", null, closed));
		assertEquals(-1000L, run("missing", "PDF", null, null));
		config.setProperty("print.jrxml_path", dir.resolve("reports").toString());
		// "../x" would reach the valid x.jrxml above reports, but leaving the template directory
		// is refused.
		assertEquals(-1000L, run("../x", "PDF", null, null));
		config.setProperty("print.jrxml_path", dir.resolve("x.jrxml").toString());
		assertEquals(-1000L, run("x", "PDF", null, null));
		config.remove("print.jrxml_path");
		assertEquals(-1000L, run("x", "PDF", null, null));
		config.setProperty("print.jrxml_path", dir.toString());
		config.remove("user.password");
		assertEquals(-1000L, run("x", "PDF", null, null));
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(config.getProperty("conn.string"), config.getProperty("user.name"),
				config.getProperty("user.password"));
	}

	/**
	 * Every filter except the application id stays null.
	 */
	private Long run(String report, String docType, Long applicationId, Connection conn) {
		out.reset();
		return GeneratePdf.executeReport(config, report, null, applicationId, null, null, null, null, null, docType,
				REF_DATE, out, conn);
	}

	private String params(String report, Long applicantId, Long applicationId, String from, String to, String batch,
			String appId, Long job) throws Exception {
		config.setProperty("print.jrxml_path", dir.toString());
		out.reset();
		assertEquals(0L, GeneratePdf.executeReport(config, report, applicantId, applicationId, from, to, batch, appId,
				job, "EXCEL", REF_DATE, out, null));
		// Returns the text of the last <t> element, the single line the Params template prints.
		return sharedStrings().replaceAll("(?s).*<t[^>]*>(.*)</t>.*", "$1");
	}

	private void copyParams(String... names) throws Exception {
		for (String name : names) {
			// The resource is resolved relative to this class's package.
			try (InputStream in = getClass().getResourceAsStream("Params.jrxml")) {
				Files.copy(in, dir.resolve(name + ".jrxml"));
			}
		}
	}

	private String sharedStrings() throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.getName().equals("xl/sharedStrings.xml")) {
					return new String(zip.readAllBytes(), UTF_8);
				}
			}
		}
		// An empty result makes later contains checks fail instead of throwing.
		return "";
	}

	// The page's content stream, the first stream in the file, is deflated.
	private static String pdfContent(byte[] pdf) throws Exception {
		// Adding 9, the length of ">>stream\n", points at the first deflated byte; inflating stops
		// at the end of the deflate data, so later bytes are ignored.
		int start = new String(pdf, ISO_8859_1).indexOf(">>stream\n") + 9;
		return new String(new InflaterInputStream(new ByteArrayInputStream(pdf, start, pdf.length - start)).readAllBytes(), ISO_8859_1);
	}
}
