package com.brasatix.device;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.TemporaryFolder;

/** The requests the stand-in server got (its submissions.log in the test's "out" folder), one a line. */
public final class Sent {

	private Sent() {
	}

	public static List<String> requests(TemporaryFolder tmp, String tag) {
		File log = new File(tmp.getRoot(), "out/submissions.log");
		List<String> found = new ArrayList<>();
		try {
			if (!log.exists()) return found;
			for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
				if (line.contains("<" + tag + " ") || line.contains("<" + tag + ">")) found.add(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return found;
	}

	public static int count(TemporaryFolder tmp, String tag) {
		return requests(tmp, tag).size();
	}

	/** The last request with the tag, or "" when none came. */
	public static String last(TemporaryFolder tmp, String tag) {
		List<String> r = requests(tmp, tag);
		return r.isEmpty() ? "" : r.get(r.size() - 1);
	}
}
