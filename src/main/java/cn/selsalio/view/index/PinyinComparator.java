/*
 * Sorts Golfer entries in three steps: a rank for the section letter, then the letter string
 * itself, then the pinyin of the names from the shared CharacterParser.
 */
package cn.selsalio.view.index;

import cn.selsalio.entity.Golfer;

import java.util.Comparator;

/**
 * Orders golfers by their section letter: "*" first, then A to Z, then "#"; within a letter by
 * the pinyin of the name.
 */
public class PinyinComparator implements Comparator<Golfer> {

	@Override
	public int compare(Golfer o1, Golfer o2) {
		int r = rank(o1.sortLetters) - rank(o2.sortLetters);
		if (r != 0) {
			return r;
		}
		String l1 = o1.sortLetters == null ? "" : o1.sortLetters;
		String l2 = o2.sortLetters == null ? "" : o2.sortLetters;
		// Equal ranks fall back to string order, so "B" sorts before "C"; null is treated as
		// empty.
		r = l1.compareTo(l2);
		if (r != 0) {
			return r;
		}
		CharacterParser parser = CharacterParser.getInstance();
		return parser.getSelling(o1.goferName).toLowerCase().compareTo(parser.getSelling(o2.goferName).toLowerCase());
	}

	private static int rank(String letters) {
		if ("*".equals(letters)) {
			return 0;
		}
		// A golfer with no letters sorts with "#" at the end.
		if (letters == null || "#".equals(letters)) {
			return 2;
		}
		return 1;
	}
}
