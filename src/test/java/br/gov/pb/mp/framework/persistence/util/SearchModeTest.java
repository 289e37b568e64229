/*
 * Checks that getMachMode maps each SearchMode.Mode constant to the Hibernate MatchMode of the
 * same name, covering ANYWHERE, EXACT, START and END.
 */
package br.gov.pb.mp.framework.persistence.util;

import static org.junit.Assert.assertEquals;

import org.hibernate.criterion.MatchMode;
import org.junit.Test;

public class SearchModeTest {

	@Test
	public void cadaModoDaOMatchModeDoSeuNome() {
		assertEquals(MatchMode.ANYWHERE, SearchMode.Mode.getMachMode(SearchMode.Mode.ANYWHERE));
		assertEquals(MatchMode.EXACT, SearchMode.Mode.getMachMode(SearchMode.Mode.EXACT));
		assertEquals(MatchMode.START, SearchMode.Mode.getMachMode(SearchMode.Mode.START));
		assertEquals(MatchMode.END, SearchMode.Mode.getMachMode(SearchMode.Mode.END));
	}
}
