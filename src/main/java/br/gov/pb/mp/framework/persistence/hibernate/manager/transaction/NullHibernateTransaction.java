/*
 * Do-nothing transaction: commit and rollback are empty, and the flag reports false.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.transaction;

public class NullHibernateTransaction extends HibernateTransaction {

	public boolean assertGerenteTransacao() {
		return false;
	}

	public void commit() {
	}

	public void rollback() {

	}
}
