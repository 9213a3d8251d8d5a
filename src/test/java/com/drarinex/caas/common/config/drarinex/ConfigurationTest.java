/*
 * Exercises configuration YAML from two sides. The validator must accept one document that uses
 * every section, and it must reject five bad inputs, each with a ConfigurationException whose
 * message holds a given fragment. Parsed Configuration objects must merge, then write out and
 * parse back with the merged values intact. Texts reach the validator as files made by yaml() and
 * reach the parser as UTF-8 byte streams through parse().
 */
package com.drarinex.caas.common.config.drarinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarinex.caas.common.config.ConfigurationException;
import com.drarinex.caas.common.config.ConfigurationParser;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ConfigurationValidator validator = new ConfigurationValidator();

	private final ConfigurationParser<Configuration> parser = new ConfigurationParser<Configuration>(Configuration.class);

	/**
	 * Each call makes a new, uniquely named file under the rule's folder, so the six documents of
	 * the first test never overwrite one another; JUnit deletes the folder after each test.
	 */
	private File yaml(String text) throws Exception {
		File file = folder.newFile();
		Files.write(text, file, Charsets.UTF_8);
		return file;
	}

	/**
	 * Passes only if validate throws a ConfigurationException with expected in its message. A
	 * normal return reaches fail(), whose AssertionError is not caught here. The message doubles
	 * as the assertion text, so a wrong message shows up in the failure.
	 */
	private void assertInvalid(File file, String expected) throws Exception {
		try {
			validator.validate(file);
			fail("accepted an invalid configuration");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void validatorAcceptsAValidConfigurationAndRejectsInvalidOnes() throws Exception {
		validator.validate(yaml("configurationVersion: 1\n"
				+ "analysisSettings:\n  disableFindBugs: true\n"
				+ "stream: my-stream\n"
				+ "filters:\n  - filePath: \".*/generated/.*\"\n    issueType: NULL_RETURNS\n"
				+ "triage:\n  - action: suppress\n    issueKey: 00428e37623fd77b1bb54a1942b7afd5\n    comment: checked\n"
				+ "jobProperties:\n  team: core\n  build: 42\n  secret:\n    env: SOME_VARIABLE\n"));

		assertInvalid(yaml("filters:\n  - filePath: \"src/(unclosed\"\n"), "filters[0].filePath must be a valid regular expression");
		assertInvalid(yaml("jobProperties:\n  secret:\n    env: \"\"\n"), "env may not be empty");
		assertInvalid(yaml("unknownSetting: 1\n"), "unknownSetting");
		// 'stream: ' is 8 bytes and the newline is 1, so the file is 9 bytes over
		// MAX_CONFIG_FILE_SIZE whatever the limit is; the expected fragment states the limit as
		// 65536.
		assertInvalid(yaml("stream: " + Strings.repeat("x", (int) ConfigurationValidator.MAX_CONFIG_FILE_SIZE) + "\n"),
				"bigger than the maximum allowable size of 65536 bytes");
		// The file is named but never created, so this checks a missing path, not an empty file.
		assertInvalid(new File(folder.getRoot(), "missing.yml"), "does not exist");
	}

	@Test
	public void mergedConfigurationCombinesBothSidesAndIsWrittenBackReadably() throws Exception {
		Configuration one = parse("stream: s\nanalysisSettings:\n  disableFindBugs: true\n"
				+ "triage:\n  - action: suppress\n    issueKey: 00428e37623fd77b1bb54a1942b7afd5\n"
				+ "jobProperties:\n  team: core\n  empty: \" \"\n  secret:\n    env: SOME_VARIABLE\n");
		Configuration two = parse("configurationVersion: 1\nanalysisSettings:\n  disableFindBugs: false\n"
				+ "triage:\n  - action: suppress\n    issueKey: 11428e37623fd77b1bb54a1942b7afd5\n"
				+ "filters:\n  - issueType: NULL_RETURNS\n"
				+ "jobProperties:\n  empty: filled\n  owner: alice\n");

		// one has the stream and two has the version. The merge is expected to keep the stream,
		// list one's triage entry before two's, and take two's filter. It must also unite the job
		// properties team, empty, secret and owner into 4 keys, with one's blank 'empty' value
		// giving way to two's 'filled'.
		Configuration merged = one.mergedWith(two);
		assertEquals("s", merged.getStream());
		assertTrue(merged.getAnalysisSettings().isDisableFindBugs()); // disabled on one side stays disabled
		assertEquals(2, merged.getTriage().size());
		assertEquals("11428e37623fd77b1bb54a1942b7afd5", merged.getTriage().get(1).getIssueKey());
		assertEquals("NULL_RETURNS", merged.getFilters().get(0).getIssueType());
		assertEquals(4, merged.getJobProperties().size());
		assertEquals("core", merged.getJobProperties().get("team").getValue());
		assertEquals("filled", merged.getJobProperties().get("empty").getValue());
		assertEquals("alice", merged.getJobProperties().get("owner").getValue());

		// ConfigurationAccessImpl writes the merged configuration to a file that is read again.
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		parser.writeConfiguration(written, merged);
		Configuration reread = parse(written.toString("UTF-8"));
		assertEquals("s", reread.getStream());
		assertEquals(2, reread.getTriage().size());
		assertEquals("alice", reread.getJobProperties().get("owner").getValue());
		// The env-based property must come back equal to a JobPropertyValueEnvVar, not as a plain
		// text value.
		assertEquals(new JobPropertyValueEnvVar("SOME_VARIABLE"), reread.getJobProperties().get("secret"));

		try {
			// Two different non-empty streams make mergedWith throw, and the message names this
			// side's stream.
			parse("stream: a\n").mergedWith(parse("stream: b\n"));
			fail("merged different streams");
		} catch (MergeFailedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("The stream 'a'"));
		}
		try {
			// Unlike the blank 'empty' value above, two different non-blank values for one key are
			// refused, with this side's value quoted before the other's.
			parse("jobProperties:\n  team: core\n").mergedWith(parse("jobProperties:\n  team: web\n"));
			fail("merged conflicting job properties");
		} catch (MergeFailedException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Conflict detected for job property 'team' - This value: 'core' - Other value: 'web'"));
		}
	}

	private Configuration parse(String text) throws Exception {
		return parser.parseConfiguration(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}
}
