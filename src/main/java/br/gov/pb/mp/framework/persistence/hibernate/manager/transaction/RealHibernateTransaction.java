/*
 * Transaction backed by caller-supplied thread-local session and transaction holders; its flag
 * reports true.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.transaction;

public class RealHibernateTransaction extends HibernateTransaction {

	public RealHibernateTransaction(ThreadLocal session, ThreadLocal transaction) {
		super(session, transaction);
	}

	public boolean assertGerenteTransacao() {
		return true;
	}

}
