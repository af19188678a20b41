package org.evdevia.util.http;

/**
 * Helper for choosing among provided items by an Accept-* header such as Accept-Language.
 */
public abstract class AcceptHelper {
	/**
	 * Reads a list such as "de-AT, de;q=0.8, en;q=0.5", where an item without q has q=1 and q=0
	 * means not acceptable. Each provided item scores the highest q times match score over the
	 * accepted items.
	 * 
	 * @return the best scoring provided item, the earlier one on a tie, or null when none scores
	 *         above 0.
	 */
	public static String selectAcceptItem(String acceptHeader, String[] providedItems, AcceptMatcher matcher) {
		// An empty list item, as in "a,,b", becomes an empty accepted item and is left to the
		// matcher.
		String[] items = acceptHeader.split(",");
		String[] accepted = new String[items.length];
		double[] qs = new double[items.length];
		for (int i = 0; i < items.length; ++i) {
			String[] params = items[i].split(";");
			accepted[i] = params[0].trim();
			qs[i] = 1.0;
			// When q= occurs more than once in an item, the last one counts.
			for (int j = 1; j < params.length; ++j) {
				String param = params[j].trim();
				if (param.startsWith("q=")) {
					try {
						// q is used as parsed and is not limited to 0..1.
						qs[i] = Double.parseDouble(param.substring(2));
					} catch (NumberFormatException e) {
						// A q that is not a number counts as 0, so the item is not acceptable.
						qs[i] = 0.0;
					}
				}
			}
		}
		String best = null;
		double bestScore = 0.0;
		for (String provided : providedItems) {
			double score = 0.0;
			for (int i = 0; i < accepted.length; ++i) {
				score = Math.max(score, qs[i] * matcher.matchItem(accepted[i], provided));
			}
			// Strict > keeps the earlier provided item on a tie and never picks a score of 0.
			// Example: for "de-AT, de;q=0.8, en;q=0.5" and {en, de}, en scores 0.5 and de at least
			// 0.8.
			if (score > bestScore) {
				best = provided;
				bestScore = score;
			}
		}
		return best;
	}
}
