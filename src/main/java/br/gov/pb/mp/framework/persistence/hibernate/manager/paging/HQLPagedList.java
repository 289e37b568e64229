package br.gov.pb.mp.framework.persistence.hibernate.manager.paging;

import br.gov.pb.mp.framework.persistence.hibernate.manager.HqlToSqlTranslator;
import br.gov.pb.mp.framework.persistence.hibernate.manager.ISessionProvider;
import br.gov.pb.mp.framework.persistence.paging.AbstractPagedList;

import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class HQLPagedList extends AbstractPagedList {

	private static final long serialVersionUID = 1108563401421430402L;
	
	private ISessionProvider sessionProvider;
	private Session session;
	private String hql;
	private final SessionFactory factory;
	private Map filterMap;

	/**
	 * Efetua a carga dos resultados da listagem paginada de acordo
	 * com os dados de paginação atuais e a query do construtor.
	 */
	protected void loadCollection() {
		// Every filterMap key must match a named parameter in the HQL.
		Query query = sessionProvider.getSession().createQuery(hql);
		// - Composição da query
		setParams(query, true);
		// - FimComposição
		query.setMaxResults(resultsPerPage);
		query.setFirstResult(super.getQueryFirstResult());
		elements = query.list();
	}

	/**
	 * Obtém o total de linhas traduzindo o HQL para SQL e envolvendo-o
	 * em uma consulta de contagem.
	 * 
	 * e.g. query.uniqueResult()
	 */
	protected void loadResultCount() {
		// The HQL is translated to SQL with the same filter map and wrapped as "select count(*)
		// from(<sql>) t".
		HqlToSqlTranslator translator = new HqlToSqlTranslator(factory);
		String sql = translator.toSQL(hql, filterMap);
		String queryStringCount = getStringCount(sql);
		session = sessionProvider.getSession();
		Query countQuery = session.createSQLQuery(queryStringCount);
		// - Composição da query
		setParams(countQuery, false);
		// - FimComposição
		if(countQuery != null && countQuery.uniqueResult() != null)
		{
			Integer count = ((Number)(countQuery.uniqueResult())).intValue();
			if(count == null)
				count = 0;
			
			resultCount = count;
		}
		else
		{
			// An empty or null count result is recorded as 0 rows.
			resultCount = 0;
		}
	}

	/**
	 * Seta os params na query pelos nomes do map ou a partir dos indexes
	 * 
	 * @param query
	 * @param byNames
	 */
	private void setParams(Query query, boolean byNames) {
		int i = 0;
		// filterMap must be non-null even when there are no parameters. The index advances for
		// every key, but only positional binding uses it.
		for(Object key : filterMap.keySet())
		{
			Object param = filterMap.get(key);
			if (byNames) {
				query.setParameter((String)key, param);
			}
			else 
			{
				query.setParameter(i,param);
			}
			i++;
		}
	}

	private String getStringCount(String sql) {
		return "select count(*) from("+ sql +") t";
	}

	public HQLPagedList(String hql, Map filterMap, SessionFactory factory) {
		super();
		this.hql = hql;
		this.factory = factory;
		this.filterMap = filterMap;
	}

	/**
	 * @param sessionProvider the sessionProvider to set
	 */
	public void setSessionProvider(ISessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}
}
