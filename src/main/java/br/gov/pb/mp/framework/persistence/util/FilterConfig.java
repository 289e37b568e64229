/*
 * Collects the options for one query: Hibernate Criterion restrictions, property orderings,
 * per-property like-search modes, properties to load or ignore, and flags for paging, result
 * limits, initialization and merging. The add methods build Criterion objects with Restrictions
 * and append them to a single list, and each collection is created on first write.
 * getLoadProperties and getOrderBy create their collection when it is absent, so they never return
 * null. getRestrictions returns null until a restriction is added. apenasNaoExcluidos depends on
 * the entity passed to _setEntity beforehand.
 */
package br.gov.pb.mp.framework.persistence.util;

import br.gov.pb.mp.framework.persistence.entities.AbstractEntity;
import br.gov.pb.mp.framework.persistence.entities.IEntidadeExcluivelLogicamente;
import br.gov.pb.mp.framework.persistence.entities.IEntidadeRastreavel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class FilterConfig {

	private static final long serialVersionUID = 1L;
	protected List<String> loadProperties;
	/**
	 * When created here it is a LinkedHashMap, so iteration follows the order in which properties
	 * were first added.
	 */
	protected Map<String, Ordem> orderBy;
	protected Map<String, SearchMode> likeProperties;
	protected List<String> ignoreList;
	protected List<Criterion> restricoes;
	protected boolean paged;
	protected boolean notNull = false;
	protected Integer maxResults = null;
	private boolean initialize = false;
	private boolean merge = false;
	private int resultsPerPage = 10;
	private boolean buscarComIdEAtributos = false;
	private AbstractEntity entity;

	public enum Ordem {
		asc,
		desc
	}

	public FilterConfig() {
		this.paged = false;
	}

	

	
	public boolean isInitialize() {
		return initialize;
	}

	/**
	 * Restrictions are kept in insertion order, and duplicates are not filtered out.
	 */
	public void addRestriction(Criterion criterion) {
		if (this.restricoes == null) {
			this.restricoes = new ArrayList<Criterion>();
		}
		this.restricoes.add(criterion);
	}

	public void addLikeProperty(String propName, SearchMode mode) {
		initLikeMap();
		// A second call for the same property replaces its mode.
		this.likeProperties.put(propName, mode);
	}

	private void initLikeMap() {
		if (likeProperties == null) {
			likeProperties = new HashMap<String, SearchMode>();
		}
	}

	private void initLoadMap() {
		if (this.loadProperties == null) {
			loadProperties = new ArrayList<String>();
		}
	}
	
	private void initOrderBy() {
		if (this.orderBy == null) {
			this.orderBy = new LinkedHashMap<String, Ordem>();
		}
	}


	

	/**
	 * Returns null both when no like properties exist and when this property has none.
	 */
	public SearchMode getLikeProperty(String propName) {
		if (likeProperties == null) {
			return null;
		}
		return likeProperties.get(propName);
	}

	public List<String> getLoadProperties() {
		initLoadMap();
		return loadProperties;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this config.
	 */
	public List<String> addLoadProperty(String property) {
		initLoadMap();
		this.loadProperties.add(property);
		return loadProperties;
	}

	public boolean isPaged() {
		return paged;
	}

	public void setPaged(boolean paged) {
		this.paged = paged;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

	public void addOrderBy(String orderby) {
		// Re-adding a property only changes its direction; its place in the order stays where it
		// was first added.
		getOrderBy().put(orderby, Ordem.asc);
	}

	public void addOrderBy(String orderby, Ordem ordem) {
		getOrderBy().put(orderby, ordem);
	}

	public Map<String, Ordem> getOrderBy() {
		initOrderBy();
		return this.orderBy;
	}

	
	public boolean hasOrderBy() {	
		// Checks the field directly instead of calling getOrderBy, so it creates no map and
		// handles a null set through setOrderBy.
		return this.orderBy != null && !this.orderBy.isEmpty(); 
	}
	
	public void setOrderBy(Map<String, Ordem> orderBy) {
		this.orderBy = orderBy;
	}


	public void setInitialize(boolean initialize) {
		this.initialize = initialize;
	}

	

	/**
	 * Returns null until the first addRestriction, and the live list after that.
	 */
	public List<Criterion> getRestrictions() {
		return restricoes;
	}

	public void addRestrictionBetween(String propertyName, Date inicio, Date fim) {
		// Both dates give an inclusive between, only fim gives <=, only inicio gives >=, and two
		// nulls add nothing.
		if (inicio != null && fim != null) {
			addRestriction(Restrictions.between(propertyName, inicio, fim));

		} else if (fim != null) {
			addRestriction(Restrictions.le(propertyName, fim));

		} else if (inicio != null) {
			addRestriction(Restrictions.ge(propertyName, inicio));
		}
	}


	public void clearRestrictions() {
		if (restricoes == null) return;
		
		restricoes.clear();		
	}


	public void ignore(String property) {
		if (ignoreList == null) {
			ignoreList = new ArrayList<String>();
		}
		ignoreList.add(property);
	}
	
	
	public boolean isIgnored(String propName) {
		if (ignoreList == null) return false;
		return ignoreList.contains(propName);
	}

	public void addRestrictionNotNull(String propertyName) {
		addRestriction(Restrictions.isNotNull(propertyName));
	}

	public void addRestrictionNull(String propertyName) {
		addRestriction(Restrictions.isNull(propertyName));
	}

	public void addRestrictionIsEmpty(String propertyName) {
		addRestriction(Restrictions.isEmpty(propertyName));
	}

	public void addRestrictionIsNotEmpty(String propertyName) {
		addRestriction(Restrictions.isNotEmpty(propertyName));
	}

	public boolean isEmpty() {
		boolean hasRestriction = this.getRestrictions() != null && !this.getRestrictions().isEmpty();
		// getOrderBy creates an empty order map as a side effect, so after this call the field is
		// never null.
		boolean hasOrder = !this.getOrderBy().isEmpty();
		return !hasRestriction && !hasOrder;
	}


	public void addRestrictionIn(String propertyName, Object... objects) {
		addRestriction(Restrictions.in(propertyName, objects));
	}
	
	public void addRestrictionIn(String propertyName, Collection objects) {
		addRestriction(Restrictions.in(propertyName, objects));
	}
	
	public void addRestrictionNotIn(String propertyName, Object... objects) {
		// Wraps the in list in not, so rows matching any of the values are excluded.
		addRestriction(Restrictions.not(Restrictions.in(propertyName, objects)));
	}
	
	public void addRestrictionNotIn(String propertyName, Collection objects) {
		addRestriction(Restrictions.not(Restrictions.in(propertyName, objects)));
	}




	public boolean isBuscarComIdEAtributos() {
		return buscarComIdEAtributos;
	}

	public void setBuscarComIdEAtributos(boolean buscarComIdEAtributos) {
		this.buscarComIdEAtributos = buscarComIdEAtributos;
	}

	
	public void addRestrictionNullOuMaiorQue(String propertyName) {
		// The cutoff is the time of this call, not of query execution; a row matches when the
		// property is null or strictly later.
		addRestriction(Restrictions.or(Restrictions.isNull(propertyName), Restrictions.gt(propertyName, new Date())));
	}

	public void addRestrictionNullOuMaiorOuIgualQue(String propertyName) {
		// Uses the current time as the inclusive lower bound.
		addRestriction(getRestrictionNullOuMaiorOuIgualQue(propertyName, new Date()));		
	}
	
	public void addRestrictionNullOuMaiorOuIgualQue(String propertyName, Date data) {
		addRestriction(getRestrictionNullOuMaiorOuIgualQue(propertyName, data));		
	}
	
	public void addRestrictionMaiorOuIgualQue(String propertyName, Date date) {
		addRestriction(Restrictions.ge(propertyName, date));		
	}
	
	public void addRestrictionNullOuMenorOuIgualQue(String propertyName, Date data) {
		addRestriction(getRestrictionNullOuMenorOuIgualQue(propertyName, data));		
	}
	
	public void addRestrictionMenorOuIgualQue(String propertyName, Date date) {
		addRestriction(Restrictions.le(propertyName, date));		
	}
	
	
	/**
	 * Returns the Criterion without adding it, so it can be combined first, for example through
	 * addRestrictionOr.
	 */
	public Criterion getRestrictionNullOuMaiorOuIgualQue(String propertyName, Date date) {
		return Restrictions.or(Restrictions.isNull(propertyName), Restrictions.ge(propertyName, date));		
	}	
	
	public Criterion getRestrictionNullOuMenorOuIgualQue(String propertyName, Date date) {
		return Restrictions.or(Restrictions.isNull(propertyName), Restrictions.le(propertyName, date));		
	}
		
	public void addRestrictionOr(Criterion restricao1, Criterion restricao2) {
		// With both present they are joined by or; a single non-null one is added as is; two nulls
		// add nothing.
		if (restricao1 != null && restricao2 != null) {
			addRestriction(Restrictions.or(restricao1,restricao2));
		} else if (restricao1 != null) {
			addRestriction(restricao1);
		} else if (restricao2 != null) {
			addRestriction(restricao2);
		}
	}
	
	public void _setEntity(AbstractEntity entity) {
		this.entity = entity;
	}
		
	public void apenasNaoExcluidos() {
		// With no entity set, both instanceof checks fail and nothing happens.
		if (entity instanceof IEntidadeRastreavel) {
			// Tracked entities are filtered in the query by a null deletion date.
			addRestrictionNull("dataExclusao");
		}
		if (entity instanceof IEntidadeExcluivelLogicamente) {
			IEntidadeExcluivelLogicamente entidadeExcluivelLogicamente = (IEntidadeExcluivelLogicamente)entity;
			// Logically deletable entities are handled by changing the entity itself, setting
			// excluido to false, instead of by adding a restriction.
			entidadeExcluivelLogicamente.setExcluido(false);
		}
	}	


	public boolean isMerge() {
		return merge;
	}

	public void setMerge(boolean merge) {
		this.merge = merge;
	}

	public int getResultsPerPage() {
		return resultsPerPage;
	}

	public void setResultsPerPage(int resultsPerPage) {
		this.resultsPerPage = resultsPerPage;
	}


}
