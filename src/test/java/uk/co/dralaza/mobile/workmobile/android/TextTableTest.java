/*
 * Reads the keys of the text table resource, each the text before the first tab of a non-empty
 * line, then scans every .java file under src/main/java for getText or getConfig calls with a
 * literal argument. The test fails with the sorted keys the table lacks, each tagged with its file
 * name.
 */
package uk.co.dralaza.mobile.workmobile.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The text table holds every key that the code reads by a fixed string.
 */
public class TextTableTest {

	@Test
	public void everyKeyReadByTheCodeIsInTheTable() throws Exception {
		Set<String> table = new TreeSet<String>();
		try (InputStream in = getClass().getResourceAsStream("/textwm_en.utf8")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
				if (line.length() > 0) {
					// A non-empty line without a tab gives indexOf -1, and substring then throws,
					// so every such line needs a tab.
					table.add(line.substring(0, line.indexOf('\t')));
				}
			}
		}
		// getConfig(KEY) reads CONFIG_KEY.
		Pattern read = Pattern.compile("get(Text|Config)\\(\\s*\"([A-Za-z0-9_.]+)\"\\s*\\)");
		Set<String> missing = new TreeSet<String>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = read.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				while (m.find()) {
					// For example, getConfig("SERVER") looks up CONFIG_SERVER, while getText("X")
					// looks up X.
					String key = (m.group(1).equals("Config") ? "CONFIG_" : "") + m.group(2);
					if (!table.contains(key)) {
						missing.add(key + " (" + file.getFileName() + ")");
					}
				}
			}
		}
		// Comparing with an empty set makes one failure list every missing key at once.
		assertEquals(new TreeSet<String>(), missing);
	}
}
