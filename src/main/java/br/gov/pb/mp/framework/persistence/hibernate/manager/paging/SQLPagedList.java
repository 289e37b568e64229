package br.gov.pb.mp.framework.persistence.hibernate.manager.paging;

import br.gov.pb.mp.framework.persistence.hibernate.manager.ISessionProvider;
import br.gov.pb.mp.framework.persistence.paging.AbstractPagedList;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.AliasToEntityMapResultTransformer;

public class SQLPagedList extends AbstractPagedList {

	private static final long serialVersionUID = 1108563401421430402L;
	
	private String queryString;
	private ISessionProvider sessionProvider;
	private Session session;
	private Query query;

	/**
	 * Efetua a carga dos resultados da listagem paginada de acordo
	 * com os dados de paginação atuais e a query do construtor.
	 */
	protected void loadCollection() {
		// - Composição da query
		session = sessionProvider.getSession();
		// No parameters are bound, so queryString must be complete SQL on its own.
		query = session.createSQLQuery(queryString);
		// - FimComposição
		query.setMaxResults(resultsPerPage);
		query.setFirstResult(super.getQueryFirstResult());
		// Each row comes back as a Map from column alias to value.
		query.setResultTransformer(new AliasToEntityMapResultTransformer());
		elements = query.list();
	}

	/**
	 * Obtém o total de linhas envolvendo a query do construtor
	 * em uma consulta de contagem.
	 * 
	 * e.g. query.uniqueResult()
	 */
	protected void loadResultCount() {
		// The query is wrapped as a derived table, e.g. "select count(*) from(select * from x) t".
		// It must therefore be valid as a subquery.
		String queryStringCount = getStringCount();
		session = sessionProvider.getSession();
		Query countQuery = session.createSQLQuery(queryStringCount);
		if(countQuery != null && countQuery.uniqueResult() != null)
		{
			Integer count = ((Number)(countQuery.uniqueResult())).intValue();
			if(count == null)
				count = 0;
			
			resultCount = count;
		}
		else
		{
			// A null count result is recorded as 0 rows.
			resultCount = 0;
		}
	}

	private String getStringCount() {
		return "select count(*) from("+ queryString +") t";
	}

	public SQLPagedList(String queryString) {
		super();
		this.queryString = queryString;
	}

	/**
	 * @param sessionProvider the sessionProvider to set
	 */
	public void setSessionProvider(ISessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}
}
