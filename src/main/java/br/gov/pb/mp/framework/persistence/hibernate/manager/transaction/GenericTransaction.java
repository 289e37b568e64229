/*
 * Contract for committing or rolling back work, plus a flag telling whether an implementation
 * actually manages transactions.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.transaction;

import org.hibernate.HibernateException;

public interface GenericTransaction {



	public void commit() throws HibernateException;


	public void rollback() throws HibernateException;

	public boolean assertGerenteTransacao();

}
