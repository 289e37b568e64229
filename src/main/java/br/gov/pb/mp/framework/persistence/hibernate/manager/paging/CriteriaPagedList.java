package br.gov.pb.mp.framework.persistence.hibernate.manager.paging;

import br.gov.pb.mp.framework.persistence.hibernate.manager.ISessionProvider;
import br.gov.pb.mp.framework.persistence.paging.AbstractPagedList;

import org.hibernate.Session;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.impl.SessionImpl;

public class CriteriaPagedList extends AbstractPagedList{
	
	private static final long serialVersionUID = 1108563401421430402L;
	private CriteriaImpl query;
	private ISessionProvider sessionProvider;
	private Session session;
	private CriteriaImpl countCriteria;

	/**
	 * Efetua a carga dos resultados da listagem paginada de acordo
	 * com os dados de paginação atuais e a query do construtor.
	 */
	protected void loadCollection() {
		// - Composição da query
		session = sessionProvider.getSession();
		// The stored criteria is rebound to the provider's session on every load. The provider
		// must return a SessionImpl, or the cast fails.
		query.setSession((SessionImpl)session);
		// - FimComposição
		query.setMaxResults(resultsPerPage);
		query.setFirstResult(super.getQueryFirstResult());
		elements = query.list();
	}


	/**
	 * A consulta para se obter o total de linhas DEVE ser
	 * informada por setCountCriteria.
	 * 
	 * e.g. query.uniqueResult()
	 */
	protected void loadResultCount() {
		// setCountCriteria must be called before counting. Its unique result must be an Integer
		// for the cast to succeed. A null result counts as 0.
		session = sessionProvider.getSession();
		countCriteria.setSession((SessionImpl)session);
		Integer count = (Integer)countCriteria.uniqueResult();
		if(count == null)
			count = 0;
		
		resultCount = count;
	}


	/**
	 * @param query the query to set
	 */
	public CriteriaPagedList(CriteriaImpl query) {
		super();
		this.query = query;
	}


	/**
	 * @param sessionProvider the sessionProvider to set
	 */
	public void setSessionProvider(ISessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}


	public void setCountCriteria(CriteriaImpl criteria) {
		countCriteria = criteria;
	}
}
