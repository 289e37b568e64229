package br.gov.pb.mp.framework.persistence.hibernate.manager;

import br.gov.pb.mp.framework.persistence.util.HQLComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.hql.QueryTranslator;
import org.hibernate.hql.ast.ASTQueryTranslatorFactory;

/**
 * Traduz HQL para SQL com o tradutor do próprio Hibernate.
 */
public class HqlToSqlTranslator {

	private SessionFactory sessionFactory;

	public HqlToSqlTranslator(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Os parâmetros nomeados viram posicionais (?), então as entradas do filterMap são
	 * reordenadas conforme a posição dos seus nomes no HQL.
	 */
	@SuppressWarnings("unchecked")
	public String toSQL(String hql, Map filterMap) {
		QueryTranslator translator = new ASTQueryTranslatorFactory().createQueryTranslator(hql, hql,
				Collections.EMPTY_MAP, (SessionFactoryImplementor) sessionFactory);
		translator.compile(Collections.EMPTY_MAP, false);

		List nomes = new ArrayList(filterMap.keySet());
		Collections.sort(nomes, new HQLComparator(hql));
		for (Object nome : nomes) {
			filterMap.put(nome, filterMap.remove(nome));
		}
		return translator.getSQLString();
	}
}
