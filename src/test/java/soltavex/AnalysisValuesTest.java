package soltavex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules of the model classes that the view's jobs rest on. */
public class AnalysisValuesTest {

	@Test
	public void ratioIsTheInsideShareOfTheTimeOrMinusOneWithoutTime() {
		AnalysisValues values = new AnalysisValues("AppTask1", -1);
		assertEquals(-1f, values.getExecutionTimeRatio());
		values.addBasicBlock("00001000", "00001004", 0);
		values.addBasicBlock("00001008", "0000100c", 0);
		assertEquals(-1f, values.getExecutionTimeRatio());
		values.updateBasicBlock("00001000", "00001004", "tasks.c:AppTask1:3", 30, 0);
		values.updateBasicBlock("00001008", "0000100c", "tasks.c:sum:7", 90, 1);
		values.getBasicBlocks().get(0).setIsInsideFunction(true);
		assertEquals(25f, values.getExecutionTimeRatio());
	}
}
