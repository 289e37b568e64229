/*
 * List view of a query result that holds one page at a time. Subclasses supply loadResultCount,
 * which must set resultCount, and loadCollection, which fills elements with the rows for
 * currentPage starting at getQueryFirstResult. The total is counted once and on demand, and size
 * reports it, so callers see the whole result set while only one page is in memory. The first
 * access to elements loads page 1, and every navigation method goes through setCurrentPage, which
 * clamps the page and reloads.
 */
package br.gov.pb.mp.framework.persistence.paging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


public abstract class AbstractPagedList extends DelegateList implements PagedList {

	private static final long serialVersionUID = -4025474398905237225L;

	/**
	 * -1 marks a total not yet counted; any negative value triggers loadResultCount.
	 */
	protected int resultCount = -1;
    /**
     * -1 never equals a real page, so the first setCurrentPage(1) always loads.
     */
    protected int currentPage = -1;
    protected int resultsPerPage = 10;
    protected int maxResultsAllowed;
    
    
    public void load() {
        if (getResultCount() > getMaxResultsAllowed())
            throw new RuntimeException("error.max.results");
        loadCollection();
    }
    
    public Iterator iterator() {
    	if (elements == null) {
    		setCurrentPage(1);
    	}
    	return elements.iterator();
    }

    public Map<String, Integer> getPageInfo() {
        Map<String, Integer> info = new HashMap<String, Integer>();
        info.put("current", getCurrentPage());
        info.put("per_page", getResultsPerPage());
        info.put("page_count", getPageCount());
        info.put("result_count", getResultCount());

        return info;
    }
    
    public boolean isEmpty() {
    	
    	if (elements == null) {
    		setCurrentPage(1);
    	}
    	return elements.isEmpty();
    }
    
    public int getResultCount() {
    	
        if (resultCount < 0) {
            loadResultCount();
        }
        return resultCount;
    }
    
    public int size() {
    	return getResultCount();
    }

    public void firstPage() {
        setCurrentPage(1);
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        // Example: 25 results at 10 per page gives ceil(2.5) = 3 pages; 0 results gives 0.
        return (int) Math.ceil((double) getResultCount() / getResultsPerPage());
    }

    public int getResultsPerPage() {    	
		return resultsPerPage;
	}

    public void lastPage() {
        setCurrentPage(getPageCount());
    }

    public void nextPage() {
        setCurrentPage(getCurrentPage().intValue() + 1);
    }

    public void previousPage() {
        setCurrentPage(getCurrentPage().intValue() - 1);
    }

    public int getPageByIndex(int index) {
        // Example: index 23 at 10 per page is 23 / 10 + 1 = page 3.
        return index / getResultsPerPage() + 1;
    }

    public boolean setCurrentPage(int page) {
        if (currentPage != page) {
            // Clamped to the page count: with 3 pages, setCurrentPage(5) loads page 3 and returns
            // false; with no results the page becomes 0.
            currentPage = Math.min(page, getPageCount());
            loadCollection();
        }
        return page <= getPageCount();
    }

    public Object get(int indice){
    	
    	// The absolute index is mapped into the loaded page: index 23 at 10 per page reads
    	// position 3 of elements.
    	int newIndice = indice % getResultsPerPage();
    	
    	if (elements == null) {
    		setCurrentPage(1);
    	}
    	
    	if (newIndice >= elements.size()) {
    		return null;
    	} else {
    		return elements.get(newIndice);
    	}
    }

    public void setResultsPerPage(int quantity) {
        resultsPerPage = quantity;
    }

    protected int getQueryFirstResult() {
    	
        // Zero-based offset of the page's first row: page 3 at 10 per page starts at 20.
        return (int) Math
                .floor(getResultsPerPage() * (getCurrentPage().intValue() - 1));
    }

    abstract protected void loadCollection();

    abstract protected void loadResultCount();

    public int getMaxResultsAllowed() {
        return maxResultsAllowed;
    }

    public void setMaxResultsAllowed(int maxResultsAllowed) {
        this.maxResultsAllowed = maxResultsAllowed;
    }

    public void refresh() {
        loadCollection();
    }

    public void pageEvent(String page) {
        if (page == null)
            return;
        Integer numeroPagina = null;

        try {
            numeroPagina = new Integer(page);
        } catch (Exception e) {
            numeroPagina = null;
        }

        // Numbers below 1 become page 1. Text that is not a number is matched against the four
        // keywords, and anything else is ignored.
        if (numeroPagina != null && numeroPagina < 1) {
            numeroPagina = 1;
        }

        if (numeroPagina != null) {
            setCurrentPage(numeroPagina);
        } else if (page.equals("next")) {
            nextPage();
        } else if (page.equals("previous")) {
            previousPage();
        } else if (page.equals("first")) {
            firstPage();
        } else if (page.equals("last")) {
            lastPage();
        }
    }


}
