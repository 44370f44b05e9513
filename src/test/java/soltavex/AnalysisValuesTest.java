/*
 * Exercises the rules of AnalysisValues and of the shared AnalysisValuesProvider singleton: how
 * the execution-time ratio is derived, how block times add up by start address, how the print
 * count is clamped, what a config line holds and how task names compare. Each test builds its own
 * AnalysisValues, except the provider test, which empties the singleton's live list and puts the
 * saved entries back in a finally block so the tests after it see the original tasks.
 */
package soltavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules of the model classes that the view's jobs rest on. */
public class AnalysisValuesTest {

	@Test
	public void ratioIsTheInsideShareOfTheTimeOrMinusOneWithoutTime() {
		AnalysisValues values = new AnalysisValues("AppTask1", -1);
		assertEquals(-1f, values.getExecutionTimeRatio());
		values.addBasicBlock("00001000", "00001004", 0);
		values.addBasicBlock("00001008", "0000100c", 0);
		// Blocks with a total time of zero still give -1, so a zero sum counts as no time at all.
		assertEquals(-1f, values.getExecutionTimeRatio());
		values.updateBasicBlock("00001000", "00001004", "tasks.c:AppTask1:3", 30, 0);
		values.updateBasicBlock("00001008", "0000100c", "tasks.c:sum:7", 90, 1);
		values.getBasicBlocks().get(0).setIsInsideFunction(true);
		// Only the 30-cycle block is inside the function and the total is 30 + 90 = 120, so 30 *
		// 100 / 120 gives 25.
		assertEquals(25f, values.getExecutionTimeRatio());
	}

	@Test
	public void blockTimesAccumulateByStartAddress() {
		AnalysisValues values = new AnalysisValues("AppTask1", -1);
		values.updateBasicBlock("00001000", "00001004", "tasks.c:AppTask1:3", 40, 0);
		values.getBasicBlocks().get(0).setIsInsideFunction(true);
		// Same start address as the first block: its 15 cycles add to the 40 already there and its
		// end address replaces the old one.
		values.updateBasicBlock("00001000", "00001006", "other.c:x:9", 15, 7);
		values.updateBasicBlock("00001008", "0000100c", "tasks.c:sum:7", 5, 1);
		BasicBlock first = values.getBasicBlocks().get(0);
		// After the merge the first block keeps its first lines, ID 0 and inside flag; only the
		// time (40 + 15 = 55) and the end address change.
		assertEquals(List.of(55, "00001006", "tasks.c:AppTask1:3", 0, true),
				List.of(first.getExecutionTime(), first.getEndAddress(), first.getLines(), first.getID(), first.getIsInsideFunction()));
		// The split keeps the newline on the first line, so element 1 is exactly the second block
		// in its "BB[start:end][lines] time" form.
		assertEquals("BB[00001008:0000100c][tasks.c:sum:7] 5\n", values.getBasicBlocksAsString(9).split("(?<=\n)", 2)[1]);
		values.setOwnBasicBlocks(1);
		// The own count set on the line before comes first and the number of blocks follows in
		// brackets.
		assertEquals("1 (2)", values.getBasicBlocksOwnAndCount());
		// The function name is the middle field of the file:function:line text.
		assertEquals("sum", values.getBasicBlocks().get(1).getFunctionNameFromLines());
	}

	@Test
	public void printCountLimitsTheBlocksOnlyWithinOneToTheirNumber() {
		AnalysisValues values = new AnalysisValues("AppTask1", -1);
		assertEquals("", values.getBasicBlocksAsString(3));
		for (int i = 0; i < 5; i++) values.addBasicBlock("0000100" + i, "0000100" + i, i);
		assertEquals(3, values.getBasicBlocksAsString(3).split("\n").length);
		assertEquals(5, values.getBasicBlocksAsString(5).split("\n").length);
		// Counts of 0 and 6 fall outside 1 to 5, so all five blocks are printed.
		assertEquals(5, values.getBasicBlocksAsString(0).split("\n").length);
		assertEquals(5, values.getBasicBlocksAsString(6).split("\n").length);
	}

	@Test
	public void configLineHoldsNameAddressesAndWcet() {
		// Without addresses the config line carries the words start and end in their place.
		assertEquals("FUN:AppTask1,start,end,-2\n", new AnalysisValues("AppTask1", -2).getDataForConfig());
		assertEquals("FUN:T,00001000,00001010,5\n", new AnalysisValues("T", "00001000", "00001010", 5).getDataForConfig());
	}

	@Test
	public void taskNamesAreCaseInsensitive() {
		List<AnalysisValues> tasks = AnalysisValuesProvider.INSTANCE.getFunctions();
		List<AnalysisValues> saved = new ArrayList<>(tasks);
		try {
			tasks.clear();
			assertTrue(AnalysisValuesProvider.INSTANCE.add("AppTask1", 10));
			// add refuses a name that matches an existing task regardless of case, through both
			// overloads.
			assertFalse(AnalysisValuesProvider.INSTANCE.add("APPTASK1", 20));
			assertFalse(AnalysisValuesProvider.INSTANCE.add("apptask1", "a", "b", 30));
			assertTrue(AnalysisValuesProvider.INSTANCE.exists("appTASK1"));
			tasks.get(0).setWCSU(64);
			AnalysisValuesProvider.INSTANCE.setFunctionsWCET("apptask1", 99);
			AnalysisValuesProvider.INSTANCE.setFunctionsWCET("Other", 1);
			assertEquals(1, tasks.size());
			// setFunctionsWCET gives the task the spelling it was called with and resets its WCSU
			// from 64 to -1, while a call for an unknown name adds no task.
			assertEquals(List.of("apptask1", 99, -1), List.of(tasks.get(0).getFunctionName(), tasks.get(0).getWCET(), tasks.get(0).getWCSU()));
			assertEquals("apptask1 ", AnalysisValuesProvider.INSTANCE.getFunctionNamesAsString());
		} finally {
			tasks.clear();
			tasks.addAll(saved);
		}
	}
}
