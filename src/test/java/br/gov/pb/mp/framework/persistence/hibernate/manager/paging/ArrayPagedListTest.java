/*
 * Checks ArrayPagedList navigation over 25 items at the default 10 per page, which gives 3 pages.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.paging;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ArrayPagedListTest {

	@Test
	public void paginaPorEventosEInformaAPagina() {
		ArrayPagedList lista = new ArrayPagedList();
		for (int i = 0; i < 25; i++) {
			lista.add(i);
		}
		// From page 1, "next" moves to 2 and "last" to 3. A negative page such as -4 lands on page
		// 1.
		lista.pageEvent("1");
		lista.pageEvent("next");
		assertEquals(Integer.valueOf(2), lista.getCurrentPage());
		lista.pageEvent("last");
		assertEquals(Integer.valueOf(3), lista.getCurrentPage());
		lista.pageEvent("-4");
		assertEquals(Integer.valueOf(1), lista.getCurrentPage());
		lista.pageEvent("2");

		// The page info map reports the current page, the page size, the page count and the total
		// item count under these keys.
		Map<String, Integer> info = lista.getPageInfo();
		assertEquals(Integer.valueOf(2), info.get("current"));
		assertEquals(Integer.valueOf(10), info.get("per_page"));
		assertEquals(Integer.valueOf(3), info.get("page_count"));
		assertEquals(Integer.valueOf(25), info.get("result_count"));
	}
}
