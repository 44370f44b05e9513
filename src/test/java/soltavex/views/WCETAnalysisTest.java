package soltavex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.junit.jupiter.api.Test;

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

	@Test
	public void openingTheViewShowsTheSeededTasksAndTheConsole() throws Exception {
		TableViewer viewer = field(showView(), "viewer");
		TableItem[] rows = viewer.getTable().getItems();
		assertEquals(Arrays.asList("AppTask1", "AppTask2", "GenericTask"),
				Arrays.stream(rows).map(r -> r.getText(0)).toList());
		assertEquals("-2 / n/a", rows[0].getText(2));
		assertTrue(Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.anyMatch(c -> c.getName().equals("WCET Console")));
	}
}
