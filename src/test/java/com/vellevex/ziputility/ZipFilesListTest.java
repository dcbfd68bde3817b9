package com.vellevex.ziputility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ZipFilesListTest {

	@TempDir
	Path tmp;

	private String write(String name, String text) throws IOException {
		Path p = tmp.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes("UTF-8"));
		return p.toString();
	}

	// runs the program as its command line does and returns what it printed
	private String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ZipFilesList.main(args);
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	// entry name -> content
	private Map<String, String> entries(String zip) throws IOException {
		Map<String, String> map = new TreeMap<String, String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		ZipEntry e;
		while ((e = in.getNextEntry()) != null)
			map.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
		in.close();
		return map;
	}

	private String zip() {
		return tmp.resolve("out.zip").toString();
	}

	@Test
	public void zipsFilesNamedOnCommandLine() throws IOException {
		String a = write("src/a.txt", "alpha");
		String b = write("src/sub/B.txt", "beta");
		// The missing none.txt is expected to be skipped without failing the run.
		String printed = run(zip(), "1", a, tmp.resolve("src/none.txt").toString(), b);

		assertEquals(Map.of("a.txt", "alpha", "sub" + File.separator + "B.txt", "beta"), entries(zip()));
		assertTrue(printed.contains("Adding: " + b), printed);
		Adler32 adler = new Adler32();
		// The final printed line must carry the Adler-32 sum of the whole zip as written.
		adler.update(Files.readAllBytes(tmp.resolve("out.zip")));
		assertTrue(printed.endsWith("checksum: " + adler.getValue() + System.lineSeparator()), printed);
	}

	@Test
	public void zipsFolderWithExtensionFilter() throws IOException {
		write("src/a.txt", "alpha");
		write("src/c.log", "log");
		write("src/sub/B.txt", "beta");
		run(zip(), "1", tmp.resolve("src") + ";txt");

		assertEquals(Map.of("a.txt", "alpha", "sub" + File.separator + "B.txt", "beta"), entries(zip()));
	}

	@Test
	public void zipsWhatUtf8ListNamesRelativeToBase() throws IOException {
		String f1 = write("x/a/f1.txt", "one");
		write("x/ab/F2.txt", "two");
		write("x/ab/g.log", "log");
		String s = File.separator;
		// The list opens with a UTF-8 byte-order mark, then an "@" line naming tmp as the base, so
		// entries keep "x" in their names; the ";txt" suffix filters the folder the same way as on
		// the command line.
		String list = "\uFEFF@" + tmp + s + "\n" + f1 + "\n" + tmp.resolve("x/ab") + ";txt\n";
		write("list.txt", list);
		run(zip(), "1", "@" + tmp.resolve("list.txt"));

		assertEquals(Map.of("x" + s + "a" + s + "f1.txt", "one", "x" + s + "ab" + s + "F2.txt", "two"), entries(zip()));

		// no byte-order mark: read as UTF-8
		String f3 = write("x/caf\u00e9.txt", "three");
		// Without an "@" base line, names are taken relative to the folder x that both files
		// share.
		write("list.txt", f1 + "\n" + f3 + "\n");
		run(zip(), "1", "@" + tmp.resolve("list.txt"));
		assertEquals(Map.of("a" + s + "f1.txt", "one", "caf\u00e9.txt", "three"), entries(zip()));
	}

	@Test
	public void namesEntriesByMode() throws IOException {
		// x/a and x/ab share the text prefix "x/a", yet entries must be named from the shared
		// folder x, giving "a" and "ab" rather than a split name.
		String f1 = write("x/a/f1.txt", "one");
		String f2 = write("x/ab/F2.txt", "two");
		String s = File.separator;
		Map<String, String> relative = Map.of("a" + s + "f1.txt", "one", "ab" + s + "F2.txt", "two");

		run(zip(), "1", f1, f2);
		assertEquals(relative, entries(zip()));
		// Reversing the order of the arguments must give the same names.
		run(zip(), "1", f2, f1);
		assertEquals(relative, entries(zip()));

		run(zip(), "3", f1, f2);
		assertEquals(Map.of("x" + s + "a" + s + "f1.txt", "one", "x" + s + "ab" + s + "F2.txt", "two"), entries(zip()));

		run(zip(), "0", f1, f2);
		assertEquals(Map.of(f1, "one", f2, "two"), entries(zip()));
	}

	@Test
	public void findsListEncodingFromByteOrderMark() throws IOException {
		File f = tmp.resolve("list.txt").toFile();
		// Both the big-endian (FE FF) and little-endian (FF FE) marks report "UTF-16".
		Files.write(f.toPath(), new byte[] { (byte)0xFE, (byte)0xFF, 0, '@' });
		assertEquals("UTF-16", ZipFilesList.getFileEncoding(f));
		Files.write(f.toPath(), new byte[] { (byte)0xFF, (byte)0xFE, '@', 0 });
		assertEquals("UTF-16", ZipFilesList.getFileEncoding(f));
		Files.write(f.toPath(), "@dir\n".getBytes("US-ASCII"));
		assertEquals("UTF-8", ZipFilesList.getFileEncoding(f));
	}

	@Test
	public void saysWhenParametersAreTooFew() {
		assertTrue(run(zip(), "1").startsWith("not enough parameters..."));
	}
}
