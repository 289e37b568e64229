/*
 * Contract for a list that exposes one page of a larger result, with page size, counts,
 * navigation, reload and a string-driven page event.
 */
package br.gov.pb.mp.framework.persistence.paging;

import java.util.List;
import java.util.Map;

public interface PagedList<T> extends List<T> {


    public void setResultsPerPage(int quantity);

    public int getResultsPerPage();

    public int getPageCount();

    public int getResultCount();

    public Integer getCurrentPage();


    public Map<String, Integer> getPageInfo();

    public boolean setCurrentPage(int page);


    public void nextPage();

    public void lastPage();

    public void firstPage();

    public void previousPage();

    public void refresh();

    public void pageEvent(String page);


}
