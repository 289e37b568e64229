/*
 * Describes a like search as a match mode plus case sensitivity. Instances come only from the four
 * public constants, and Mode.getMachMode turns a mode into Hibernate's MatchMode.
 */
package br.gov.pb.mp.framework.persistence.util;

import org.hibernate.criterion.MatchMode;

public class SearchMode {

	
	private Mode mode = Mode.EXACT;
	private boolean ignoreCase = true;
	
	public static enum Mode {
		ANYWHERE,
		EXACT,
		START,
		END;
		
		public static MatchMode getMachMode(Mode mode) {
			
			// A null mode throws NullPointerException here; any mode other than the first three
			// yields END.
			if (mode.equals(ANYWHERE))
				return MatchMode.ANYWHERE;
			if (mode.equals(EXACT))
				return MatchMode.EXACT;
			if (mode.equals(START))
				return MatchMode.START;
			return MatchMode.END;
		}
	}
	
	
	private  SearchMode(Mode mode) {
		// ignoreCase already holds its initializer value true here, so this passes true.
		init(mode, ignoreCase);
	}
	
		
	
	private SearchMode(Mode mode, boolean ignoreCase) {
		init(mode, ignoreCase);
	}
	
	public void init(Mode mode, boolean ignoreCase) {
		this.mode = mode;
		this.ignoreCase = ignoreCase;
	}
	
	
	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
	
	
	/**
	 * The constants are shared, so calling setMode, setIgnoreCase or init on one changes it for
	 * every user.
	 */
	public static SearchMode ANYWHERE_IGNORE_CASE = new SearchMode(Mode.ANYWHERE, true);

	public static SearchMode ANYWHERE_CONSIDER_CASE = new SearchMode(Mode.ANYWHERE, false);
	
	public static SearchMode EXACT_IGNORE_CASE = new SearchMode(Mode.EXACT, true);

	public static SearchMode EXACT_CONSIDER_CASE = new SearchMode(Mode.EXACT, false);


}
