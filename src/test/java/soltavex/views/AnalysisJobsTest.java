/*
 * Compiles the test C source with gcc into a temporary folder whose name holds a blank, points the
 * view's executable, flow-facts and script fields at it and seeds three tasks. Each test then runs
 * one of the view's menu entries and compares the table row and console text with what oswa prints
 * when started directly with the same arguments. flowFacts must run before any WCET job, because
 * it writes the loop bounds that oswa reads. The shared task list is copied when the test instance
 * is made and restored after each test.
 */
package soltavex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltavex.views.WCETAnalysisTest.consoleText;
import static soltavex.views.WCETAnalysisTest.field;
import static soltavex.views.WCETAnalysisTest.rows;
import static soltavex.views.WCETAnalysisTest.run;
import static soltavex.views.WCETAnalysisTest.showView;
import static soltavex.views.WCETAnalysisTest.tasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltavex.AnalysisValues;
import soltavex.AnalysisValuesProvider;

/** Jobs 7, 8 and 10 with the OTAWA stand-ins of stubs/ on PATH, on the test C file compiled with gcc -g. */
public class AnalysisJobsTest {

	/**
	 * JUnit makes a new instance for each test, so this copy is taken before that test's setup
	 * changes the list.
	 */
	private final List<AnalysisValues> saved = new ArrayList<>(AnalysisValuesProvider.INSTANCE.getFunctions());
	@TempDir
	Path tmp;
	private Path dir;
	private WCETAnalysis view;
	private String exe;

	@BeforeEach
	void compileAndPointTheViewAtIt() throws Exception {
		// a folder with a blank, as the file dialogs may pick one: each path stays one argument of the tools
		dir = Files.createDirectory(tmp.resolve("firmware build"));
		exe = dir.resolve("main.elf").toString();
		Process gcc = new ProcessBuilder("gcc", "-g", "-O0", "-o", exe,
				System.getProperty("soltavex.testdata") + "/tasks.c").inheritIO().start();
		// A failed compile stops the test here instead of in a later job.
		assertEquals(0, gcc.waitFor());
		view = showView();
		((Text) field(view, "ExecText")).setText(exe);
		((Text) field(view, "FlowFactsText")).setText(dir.resolve("flowfacts.ffx").toString());
		((Text) field(view, "ScriptText")).setText("xmc4500.osx");
		tasks("AppTask1", "AppTask2", "GenericTask");
	}

	@AfterEach
	void restoreTheTaskList() {
		AnalysisValuesProvider.INSTANCE.getFunctions().clear();
		AnalysisValuesProvider.INSTANCE.getFunctions().addAll(saved);
	}

	/** Gen. FlowFacts, then the bounds filled in as a user does with "edit": AppTask1's loop 4 times, sum's 8. */
	private void flowFacts(String appTask1Bound) throws Exception {
		run(view, "Gen. FlowFacts");
		Path ffx = dir.resolve("flowfacts.ffx");
		String text = Files.readString(ffx);
		// Writes the given bound into the empty bound attribute of AppTask1's first loop; with ""
		// the bound stays empty, which is what makes the loop unbounded in the failing case.
		text = text.replaceFirst("(<function name=\"AppTask1\">\\s*<loop address=\"0x[0-9a-f]+\" bound=\")", "$1" + appTask1Bound);
		// Only group 1 exists, so Java reads "$18" as group 1 followed by the digit 8, which sets
		// sum's loop bound to 8.
		Files.writeString(ffx, text.replaceFirst("(<function name=\"sum\">\\s*<loop address=\"0x[0-9a-f]+\" bound=\")", "$18"));
	}

	private String oswa(String task) throws Exception {
		// The arguments the view is expected to pass, so this direct run is the reference for the
		// row's values.
		Process p = new ProcessBuilder("oswa", exe, task, "-s", "xmc4500.osx", "-f", dir.resolve("flowfacts.ffx").toString(),
				"--bbtimes-all", "--wcet", "--stack").start();
		// All of stdout is read before waitFor, so the tool cannot stall on a full output pipe
		// before the wait.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	private static int number(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// The message shows the pattern and the whole output when the value is missing.
		assertTrue(m.find(), regex + " in " + text);
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void calcWcetFillsTheRowFromTheToolAndAnUnboundedLoopFails() throws Exception {
		flowFacts("4");
		rows(view);
		((TableViewer) field(view, "viewer")).setSelection(new StructuredSelection(AnalysisValuesProvider.INSTANCE.getFunctions().get(0)));
		run(view, "Calc WCET");

		String out = oswa("AppTask1");
		List<String[]> blocks = new ArrayList<>();
		// Captures start address, end address, the function name from the file:function:line part
		// and the block's time.
		Matcher bb = Pattern.compile("BB\\[(\\w+):(\\w+)\\]\\[[^:]*:(\\w+):\\d+\\] (\\d+)").matcher(out);
		while (bb.find()) blocks.add(new String[] { bb.group(1), bb.group(2), bb.group(3), bb.group(4) });
		// Blocks of AppTask1 itself; the others, such as those of sum, count only in the total.
		List<String[]> own = blocks.stream().filter(b -> b[2].equals("AppTask1")).toList();
		int inTime = own.stream().mapToInt(b -> Integer.parseInt(b[3])).sum();
		int allTime = blocks.stream().mapToInt(b -> Integer.parseInt(b[3])).sum();
		int wcet = number("WCET\\[AppTask1\\] = (\\d+) cycles", out);
		// The reported WCET must equal the sum of every block's time.
		assertEquals(allTime, wcet);
		assertTrue(own.size() < blocks.size(), "the task calls sum");

		TableItem row = rows(view)[0];
		// The address column spans from the first block's start to the end of the task's last own
		// block.
		assertEquals(blocks.get(0)[0] + ":" + own.get(own.size() - 1)[1], row.getText(1));
		// No clock is set, so the time half of the column reads n/a.
		assertEquals(wcet + " / n/a", row.getText(2));
		assertEquals(Integer.toString(number("WCSU\\[AppTask1\\] = (\\d+) bytes", out)), row.getText(3));
		// Two decimals with trailing zeros and a bare point dropped: 25.00 becomes 25 and 12.50
		// becomes 12.5.
		assertEquals(String.format("%.2f", inTime * 100f / allTime).replaceAll("\\.?0+$", "") + "%", row.getText(4));
		assertEquals(own.size() + " (" + blocks.size() + ")", row.getText(5));
		// The block with the largest time must appear right under the console's header line.
		String mostExpensive = blocks.stream().max((a, b) -> Integer.compare(Integer.parseInt(a[3]), Integer.parseInt(b[3])))
				.map(b -> "BB[" + b[0] + ":" + b[1] + "]").get();
		assertTrue(consoleText(mostExpensive).contains("most time spent in:\nBB[StartAdr:EndAdr][file:function:lines] ET\n" + mostExpensive));

		// Clears AppTask1's bound again, so the next run meets an unbounded loop and fails.
		flowFacts("");
		run(view, "Calc WCET");
		assertTrue(consoleText("BasicBlock extraction of function AppTask1 failed!").contains("AppTask1 failed!"));
		// A failed run leaves the WCET from the previous run in the row.
		assertEquals(wcet + " / n/a", rows(view)[0].getText(2));
	}

	@Test
	public void calcWcetOfAllFillsEveryRowAndPrintsTheSum() throws Exception {
		flowFacts("4");
		run(view, "Calc WCET of all defined Tasks");
		int sum = 0;
		for (String task : new String[] { "AppTask1", "AppTask2", "GenericTask" })
			sum += number("WCET\\[" + task + "\\] = (\\d+) cycles", oswa(task));
		// Every row must hold a positive WCET and no time, since no clock is set.
		for (TableItem row : rows(view)) assertTrue(row.getText(2).matches("[1-9]\\d* / n/a"), row.getText(2));
		// The overall line must equal the sum of the three direct runs.
		assertTrue(consoleText("WCET[OVERALL] = " + sum + "\n").contains("WCET[OVERALL] = " + sum + "\n"));
	}

	@Test
	public void aToolThatCannotStartIsReportedAndAChattyOneDoesNotBlock() throws Exception {
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X"); // the view then starts /usr/local/bin/oswa, which is not installed
		try {
			rows(view);
			((TableViewer) field(view, "viewer")).setSelection(new StructuredSelection(AnalysisValuesProvider.INSTANCE.getFunctions().get(0)));
			run(view, "Calc WCET");
		} finally {
			// Restored in a finally block so the later tests start the tool from its usual path.
			System.setProperty("os.name", os);
		}
		String console = consoleText("error: Cannot run program \"/usr/local/bin/oswa\"");
		// The failure message is followed by the command line the view tried to start.
		assertTrue(console.contains("BasicBlock extraction of function AppTask1 failed!\n/usr/local/bin/oswa " + exe + " AppTask1 -s"), console);
		// A task whose run never started keeps the WCET of -1 it was seeded with.
		assertEquals("-1 / n/a", rows(view)[0].getText(2));

		// out[0] holds stdout and out[1] stderr; the preemptive 30 s limit turns a hang on the
		// 100000 stderr lines into a failure.
		String[] out = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> view.runCMD("sh", "-c", "seq 100000 >&2; echo done"));
		assertEquals("done\n", out[0]);
		assertEquals(100000, out[1].split("\n").length);
	}

	@Test
	public void flowFactsTemplatesHoldEveryTaskAndItsLoops() throws Exception {
		run(view, "Gen. FlowFacts");
		String template = Files.readString(dir.resolve("flowfacts.ffx"));
		for (String f : new String[] { "AppTask1", "AppTask2", "GenericTask", "sum" })
			assertTrue(template.contains("<function name=\"" + f + "\""), template);
		// The number of split pieces minus one counts the loops with an 8-digit address and an
		// empty bound: two in the template.
		assertEquals(2, template.split("<loop address=\"0x[0-9a-f]{8}\" bound=\"\"").length - 1, template);

		// createFlowFactsOld writes flowfacts_generated.ffx beside the executable, with the same
		// content as the template, and puts its absolute path into the flow-facts field.
		assertTrue(view.createFlowFactsOld());
		File generated = new File(dir.toFile(), "flowfacts_generated.ffx");
		assertEquals(template, Files.readString(generated.toPath()));
		assertEquals(generated.getAbsolutePath(), ((Text) field(view, "FlowFactsText")).getText());
	}
}
