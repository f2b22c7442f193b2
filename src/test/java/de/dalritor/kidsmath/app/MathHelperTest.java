/*
 * Tests MathHelper by creating many random problems and parsing the "a op b" text from getProblem
 * on spaces. It checks that each mode gives its operation and a correct answer, that RANDOM mode
 * adds operations as the level rises, and that low levels keep problems easy. Since problems are
 * random, each property is sampled many times.
 */
package de.dalritor.kidsmath.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MathHelperTest {
	private static final String[] SIGNS = {"+", "-", "*", "\u00f7"};

	@Test
	public void eachModeGivesItsOperationWithTheRightAnswer() {
		for (int mode = MathHelper.ADDITION; mode <= MathHelper.DIVISION; mode++)
			for (int level = 1; level <= 99; level++)
				for (int i = 0; i < 20; i++) {
					MathHelper m = new MathHelper(mode, level);
					String[] p = m.getProblem().split(" ");
					int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[2]), answer = m.getAnswerInt();
					assertEquals(m.getProblem(), SIGNS[mode], p[1]);
					assertEquals(String.valueOf(answer), m.getAnswer());
					int expected = mode == 0 ? a + b : mode == 1 ? a - b : mode == 2 ? a * b : a / b;
					assertEquals(m.getProblem(), expected, answer);
					if (mode == MathHelper.DIVISION)
						assertEquals(m.getProblem() + " is exact", a, answer * b);
				}
	}

	@Test
	public void randomUnlocksOperationsByLevel() {
		// Subtraction joins at level 5, multiplication at 10 and division at 15.
		assertEquals(Set.of("+"), signsAt(4));
		assertEquals(Set.of("+", "-"), signsAt(5));
		assertEquals(Set.of("+", "-"), signsAt(9));
		assertEquals(Set.of("+", "-", "*"), signsAt(10));
		assertEquals(Set.of("+", "-", "*"), signsAt(14));
		assertEquals(Set.of(SIGNS), signsAt(15));
	}

	@Test
	public void tutorialLevelsPutTheBiggerOperandFirstAndAvoidZeroAndNegatives() {
		// Level 40 must give at least one negative subtraction result in 300 tries, while lower
		// levels never do.
		boolean negativeAt40 = false;
		for (int i = 0; i < 300; i++) {
			for (int level = 1; level < 40; level++) {
				MathHelper sub = new MathHelper(MathHelper.SUBTRACTION, level);
				assertTrue(sub.getProblem(), sub.getAnswerInt() >= 0);
				if (level < 12)
					assertTrue(sub.getProblem(), sub.getAnswerInt() != 0);
			}
			for (int level = 1; level < 8; level++)
				assertFalse(firstIsSmaller(new MathHelper(MathHelper.ADDITION, level)));
			for (int level = 1; level < 15; level++)
				assertFalse(firstIsSmaller(new MathHelper(MathHelper.MULTIPLICATION, level)));
			negativeAt40 |= new MathHelper(MathHelper.SUBTRACTION, 40).getAnswerInt() < 0;
		}
		assertTrue(negativeAt40);
	}

	private static boolean firstIsSmaller(MathHelper m) {
		String[] p = m.getProblem().split(" ");
		return Integer.parseInt(p[0]) < Integer.parseInt(p[2]);
	}

	private static Set<String> signsAt(int level) {
		Set<String> signs = new HashSet<>();
		// Four hundred samples make it very likely that every operation open at that level shows
		// up.
		for (int i = 0; i < 400; i++)
			signs.add(new MathHelper(MathHelper.RANDOM, level).getProblem().split(" ")[1]);
		return signs;
	}
}
