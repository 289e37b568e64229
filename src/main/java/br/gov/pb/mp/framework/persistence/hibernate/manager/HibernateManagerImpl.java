/*
 * Subclass of HibernateManager that passes both constructors through; getSessionWithTransaction
 * returns the thread's bound session, opening and binding one first when none is bound.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager;

import br.gov.pb.mp.framework.persistence.exception.PersistenceException;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class HibernateManagerImpl extends HibernateManager {
	public HibernateManagerImpl() throws PersistenceException {
		super();
	}

	public HibernateManagerImpl(Configuration configuration) throws PersistenceException {
		super(configuration);
	}

	protected Session getSessionWithTransaction() throws PersistenceException {
		return getSession();
	}
}
