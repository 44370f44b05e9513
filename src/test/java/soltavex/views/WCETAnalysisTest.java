package soltavex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.jupiter.api.Test;

import soltavex.AnalysisValuesProvider;

/** Runs in the workbench: the view is opened as Window > Show View opens it. */
public class WCETAnalysisTest {

	static WCETAnalysis showView() throws Exception {
		return (WCETAnalysis) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(WCETAnalysis.ID);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object view, String name) throws Exception {
		Field f = WCETAnalysis.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(view);
	}

	/** Runs the entry of the view's menu with this text, as a user picks it. */
	static void run(WCETAnalysis view, String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText())) {
				a.getAction().run();
				return;
			}
		}
		throw new AssertionError("no menu entry " + text);
	}

	/** Sets the shared task list to these tasks, each new with WCET -1. */
	static void tasks(String... names) {
		AnalysisValuesProvider.INSTANCE.getFunctions().clear();
		for (String name : names) AnalysisValuesProvider.INSTANCE.add(name, -1);
	}

	static TableItem[] rows(WCETAnalysis view) throws Exception {
		TableViewer viewer = field(view, "viewer");
		viewer.refresh();
		return viewer.getTable().getItems();
	}

	static MessageConsole console() {
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (c.getName().equals("WCET Console")) return (MessageConsole) c;
		throw new AssertionError("no WCET Console");
	}

	/** The console's text once it holds the expected text (the stream writes it asynchronously), or after 10 s. */
	static String consoleText(String expected) throws Exception {
		// the document's type lies in a bundle that the plug-in does not require, so it is read reflectively
		Object document = MessageConsole.class.getMethod("getDocument").invoke(console());
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		String text;
		while (!(text = (String) document.getClass().getMethod("get").invoke(document)).contains(expected)
				&& System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) Thread.sleep(20);
		}
		return text;
	}

	/** The widgets of this type under parent, in the order they were made. */
	static <T extends Control> List<T> widgets(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Composite inner) found.addAll(widgets(inner, type));
		}
		return found;
	}

	static List<Button> buttons(Composite parent, String label) {
		return widgets(parent, Button.class).stream().filter(b -> label.equals(b.getText())).toList();
	}

	static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Answers the next JFace input dialog with this title as a user does: types the value and presses OK. */
	static void answerInputDialog(String title, String value) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText())) {
						widgets(shell, Text.class).get(0).setText(value);
						click(buttons(shell, "OK").get(0));
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/** Answers the next native file dialog as a user does: types the path into its location field, then Return. */
	static Process answerFileDialog(String path) throws Exception {
		// windows named Open before the click are not the dialog; the dialog's is looked up anew each try
		Process before = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", "^Open").start();
		String old = new String(before.getInputStream().readAllBytes()).trim();
		String script = "acted=0; for i in $(seq 30); do sleep 1\n"
				+ "w=$(xdotool search --onlyvisible --name '^Open' | grep -vxF \"$1\" | tail -1)\n"
				+ "if [ -z \"$w\" ]; then [ $acted = 1 ] && exit 0; continue; fi\n"
				+ "xdotool windowfocus --sync $w key ctrl+l ctrl+a && sleep 0.3 && xdotool type \"$0\" && sleep 0.3"
				+ " && xdotool key Return && acted=1; done; xdotool key Escape";
		return new ProcessBuilder("bash", "-c", script, path, old.isEmpty() ? "none" : old).inheritIO().start();
	}

	/** Waits for the answering user to see the dialog closed, while the workbench goes on drawing. */
	static void await(Process user) throws Exception {
		Display display = Display.getCurrent();
		while (user.isAlive()) if (!display.readAndDispatch()) Thread.sleep(20);
	}

	@Test
	public void openingTheViewShowsTheSeededTasksAndTheConsole() throws Exception {
		TableItem[] rows = rows(showView());
		assertEquals(Arrays.asList("AppTask1", "AppTask2", "GenericTask"),
				Arrays.stream(rows).map(r -> r.getText(0)).toList());
		assertEquals("-2 / n/a", rows[0].getText(2));
		console();
	}
}
