package soltavex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;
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

	@Test
	public void openingTheViewShowsTheSeededTasksAndTheConsole() throws Exception {
		TableItem[] rows = rows(showView());
		assertEquals(Arrays.asList("AppTask1", "AppTask2", "GenericTask"),
				Arrays.stream(rows).map(r -> r.getText(0)).toList());
		assertEquals("-2 / n/a", rows[0].getText(2));
		console();
	}
}
