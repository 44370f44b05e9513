/*
 * Opens the view through the workbench, reaches its text fields by reflection and drives its
 * buttons and menu entries, answering dialogs as a user would, to check the file choosers, edit,
 * the task-list entries, the clock and limit estimate, and session save and load. A native file
 * dialog is answered by a separate process started before the click and awaited after it, while an
 * input dialog is answered from a display timer. The estimate field is checked by text and by
 * background colour. After each test the shared task list is restored and the clock and limit are
 * emptied.
 */
package soltavex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltavex.views.WCETAnalysisTest.answerFileDialog;
import static soltavex.views.WCETAnalysisTest.answerInputDialog;
import static soltavex.views.WCETAnalysisTest.await;
import static soltavex.views.WCETAnalysisTest.buttons;
import static soltavex.views.WCETAnalysisTest.click;
import static soltavex.views.WCETAnalysisTest.consoleText;
import static soltavex.views.WCETAnalysisTest.field;
import static soltavex.views.WCETAnalysisTest.rows;
import static soltavex.views.WCETAnalysisTest.run;
import static soltavex.views.WCETAnalysisTest.showView;
import static soltavex.views.WCETAnalysisTest.tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltavex.AnalysisValues;
import soltavex.AnalysisValuesProvider;

/** Jobs 2 to 6, 9, 11 and 12, through the view as the workbench creates it. */
public class ViewJobsTest {

	/**
	 * Taken when JUnit makes the instance for a test, before that test changes the list, and put
	 * back after it.
	 */
	private final List<AnalysisValues> saved = new ArrayList<>(AnalysisValuesProvider.INSTANCE.getFunctions());
	@TempDir
	Path dir;
	private WCETAnalysis view;
	private Text exec, flowFacts, script, clock, limit, estimate;

	@BeforeEach
	void openTheView() throws Exception {
		view = showView();
		exec = field(view, "ExecText");
		flowFacts = field(view, "FlowFactsText");
		script = field(view, "ScriptText");
		clock = field(view, "CPUClockText");
		limit = field(view, "OverallWCETLimitText");
		estimate = field(view, "OverallWCET");
	}

	@AfterEach
	void restoreTheTaskListAndTheFields() {
		AnalysisValuesProvider.INSTANCE.getFunctions().clear();
		AnalysisValuesProvider.INSTANCE.getFunctions().addAll(saved);
		// The clock needs clear because a plain setText("") is refused by its listener; the limit
		// takes setText directly.
		clear(clock);
		limit.setText("");
	}

	/** Empties a field as a user's Backspace does; a set text of "" is refused by the clock's verify listener. */
	private static void clear(Text text) {
		// The verify listeners are taken off, the text is emptied and the same listeners are put
		// back in their old order.
		Listener[] verify = text.getListeners(SWT.Verify);
		for (Listener l : verify) text.removeListener(SWT.Verify, l);
		text.setText("");
		for (Listener l : verify) text.addListener(SWT.Verify, l);
	}

	private static AnalysisValues task(int index) {
		return AnalysisValuesProvider.INSTANCE.getFunctions().get(index);
	}

	private List<String> column(int index) throws Exception {
		return Arrays.stream(rows(view)).map(r -> r.getText(index)).toList();
	}

	private void select(Object... rows) throws Exception {
		// A refresh first gives the viewer items for the objects to be selected.
		rows(view);
		((TableViewer) field(view, "viewer")).setSelection(new StructuredSelection(rows));
	}

	private void assertEstimate(String text, int color) {
		assertEquals(text, estimate.getText());
		// The colour is compared against the display's system colour of that constant.
		assertEquals(Display.getCurrent().getSystemColor(color), estimate.getBackground());
	}

	@Test
	public void fileButtonsPutThePathsInTheFieldsAndOnlyTheScriptName() throws Exception {
		Path elf = Files.createFile(dir.resolve("main.elf"));
		Path ffx = Files.createFile(dir.resolve("flowfacts.ffx"));
		// The three "..." buttons in the order they were made: executable, flow facts, script.
		List<Button> dots = buttons(exec.getParent(), "...");
		// The answering process starts before the click, because the click returns only after the
		// dialog is closed.
		Process user = answerFileDialog(elf.toString());
		click(dots.get(0));
		await(user);
		assertEquals(elf.toString(), exec.getText());
		user = answerFileDialog(ffx.toString());
		click(dots.get(1));
		await(user);
		assertEquals(ffx.toString(), flowFacts.getText());
		// with the executable's bare name the dialog opens in the working directory
		exec.setText("main.elf");
		flowFacts.setText("");
		user = answerFileDialog(ffx.toString());
		click(dots.get(1));
		await(user);
		assertEquals(ffx.toString(), flowFacts.getText());
		script.setText("other.osx");
		// a bare name is found only where the dialog opened: the folder that otawa-config --scripts prints
		user = answerFileDialog("xmc4500.osx");
		click(dots.get(2));
		await(user);
		// Only the script's name goes into the field, not its path.
		assertEquals("xmc4500.osx", script.getText());
	}

	@Test
	public void editOpensTheFlowFactsInAnEditor() throws Exception {
		Path ffx = Files.writeString(dir.resolve("flowfacts.ffx"), "<flowfacts/>\n");
		flowFacts.setText(ffx.toString());
		IWorkbenchPage page = view.getSite().getPage();
		// Closing without saving makes the editor count start at zero.
		page.closeAllEditors(false);
		click(buttons(exec.getParent(), "edit").get(0));
		assertEquals(1, page.getEditorReferences().length);
		assertEquals("flowfacts.ffx", page.getEditorReferences()[0].getEditorInput().getName());
		page.closeAllEditors(false);
	}

	@Test
	public void addFunctionAddsANewTaskOnceAndClearsTheEstimate() throws Exception {
		tasks("AppTask1");
		task(0).setWCET(100);
		limit.setText("1000");
		// 100 cycles against a limit of 1000 cycles fits, so the estimate is shown in cycles on
		// green.
		assertEstimate("100cycles", SWT.COLOR_GREEN);
		answerInputDialog("Add Function", "NewTask");
		run(view, "Add Function");
		assertEquals(List.of("AppTask1", "NewTask"), column(0));
		// The new task starts with a WCET of -1.
		assertEquals("-1 / n/a", column(2).get(1));
		// Any task with a WCET of -1 leaves the estimate empty on white.
		assertEstimate("", SWT.COLOR_WHITE);
		// An empty name, and a name that differs from NewTask only in case, add no task.
		answerInputDialog("Add Function", "");
		run(view, "Add Function");
		answerInputDialog("Add Function", "newtask");
		run(view, "Add Function");
		assertEquals(List.of("AppTask1", "NewTask"), column(0));
	}

	@Test
	public void removeFunctionRemovesTheFirstSelectedTaskAndResumsTheEstimate() throws Exception {
		tasks("A", "B", "C");
		task(0).setWCET(10);
		task(2).setWCET(20);
		limit.setText("100");
		// B still has -1, so no estimate is shown yet.
		assertEstimate("", SWT.COLOR_WHITE);
		// B and C are selected, but only B, the first selected task, is removed.
		select(task(1), task(2));
		run(view, "Remove Function");
		assertEquals(List.of("A", "C"), column(0));
		// The remaining 10 + 20 = 30 cycles fit under the limit of 100.
		assertEstimate("30cycles", SWT.COLOR_GREEN);
	}

	@Test
	public void editWcetTakesANumberOnly() throws Exception {
		tasks("A");
		select(task(0));
		answerInputDialog("Edit WCET of A", "123");
		run(view, "Edit WCET");
		answerInputDialog("Edit WCET of A", "12x");
		run(view, "Edit WCET");
		// "12x" is not a number, so the WCET stays 123.
		assertEquals(List.of("123 / n/a"), column(2));
		// With nothing selected, both Edit WCET and Calc WCET leave the row unchanged.
		select();
		run(view, "Edit WCET");
		run(view, "Calc WCET");
		assertEquals(List.of("123 / n/a"), column(2));
	}

	@Test
	public void clockAndLimitGiveTheEstimateAsTimeOrCyclesAgainstTheLimit() throws Exception {
		tasks("A", "B");
		task(0).setWCET(1000);
		task(1).setWCET(1500);
		assertEquals(List.of("1000 / n/a", "1500 / n/a"), column(2));
		clock.setText("100");
		// With the clock at 100, 1000 cycles give 1000 / 100 = 10 us and 1500 cycles give 15 us.
		assertEquals(List.of("1000 / 10 us", "1500 / 15 us"), column(2));
		limit.setText("30 us");
		// The sum of 2500 cycles gives 25 us, within the 30 us limit.
		assertEstimate("25 us", SWT.COLOR_GREEN);
		limit.setText("20 us");
		assertEstimate("25 us", SWT.COLOR_RED);
		limit.setText("2000");
		// A limit without a unit is read as cycles, so the estimate is shown in cycles and 2500
		// exceeds 2000.
		assertEstimate("2500cycles", SWT.COLOR_RED);
		clock.setText("1");
		limit.setText("3 ms");
		// At clock 1, 2500 cycles give 2500 us, shown as 2.5 ms, within 3 ms.
		assertEstimate("2.5 ms", SWT.COLOR_GREEN);
		clock.setText("0.001");
		limit.setText("2 s");
		// At clock 0.001, 2500 cycles give 2500000 us, shown as 2.5 s, above 2 s.
		assertEstimate("2.5 s", SWT.COLOR_RED);
		limit.setText("");
		// Without a limit the estimate falls back to cycles on white.
		assertEstimate("2500cycles", SWT.COLOR_WHITE);
		limit.setText("3 s");
		assertEstimate("2.5 s", SWT.COLOR_GREEN);
		task(1).setWCET(-1);
		clock.setText("1");
		// Once a task is back at -1, the next recomputation, set off here by the clock change,
		// empties the estimate.
		assertEstimate("", SWT.COLOR_WHITE);
	}

	@Test
	public void saveWritesTheSessionBesideTheExecutable() throws Exception {
		exec.setText(dir.resolve("main.elf").toString());
		flowFacts.setText("ff.ffx");
		script.setText("xmc4500.osx");
		clock.setText("100");
		limit.setText("2 ms");
		tasks("AppTask1");
		task(0).setWCET(42);
		run(view, "Save Analysis Session");
		assertEquals("ELF:" + dir.resolve("main.elf") + "\nFFS:ff.ffx\nSCR:xmc4500.osx\nCLK:100\nOAW:2 ms\n"
				+ "FUN:AppTask1,start,end,42\n", Files.readString(dir.resolve("analysis.properties")));
		exec.setText(dir.resolve("missing/main.elf").toString());
		run(view, "Save Analysis Session");
		// When the executable's folder does not exist, the console names the file that could not
		// be written.
		assertTrue(consoleText("Analysis session not saved: ").contains(dir.resolve("missing/analysis.properties").toString()));
	}

	@Test
	public void loadReplacesTheTasksAndFieldsFromASession() throws Exception {
		Path session = Files.writeString(dir.resolve("analysis.properties"), "ELF:/x/main.elf\nFFS:/x/ff.ffx\nSCR:s.osx\n"
				+ "CLK:50\nOAW:1 ms\nFUN:T1,00001000,00001010,500\nFUN:T2,1,2\nFUN:T3,a,b,700\n");
		tasks("Old");
		Process user = answerFileDialog(session.toString());
		run(view, "Load Analysis Session");
		await(user);
		assertEquals(List.of("/x/main.elf", "/x/ff.ffx", "s.osx", "50", "1 ms"),
				List.of(exec.getText(), flowFacts.getText(), script.getText(), clock.getText(), limit.getText()));
		// The loaded tasks replace Old, and T2 is skipped.
		assertEquals(List.of("T1", "T3"), column(0));
		assertEquals(List.of("00001000:00001010", "a:b"), column(1));
		// With the loaded clock of 50, 500 cycles give 10 us and 700 give 14 us.
		assertEquals(List.of("500 / 10 us", "700 / 14 us"), column(2));
	}
}
