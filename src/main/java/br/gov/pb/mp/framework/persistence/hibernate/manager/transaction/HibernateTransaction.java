/*
 * Ends a Hibernate transaction bound to the calling thread. The session and the transaction come
 * from two ThreadLocal holders that the subclass constructor supplies. Commit or rollback finishes
 * the work, closes the session and clears both holders, so the thread starts clean next time.
 * Calling either method when the thread has no session raises UnsupportedOperationException.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.transaction;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;


public abstract class HibernateTransaction implements GenericTransaction {

	private ThreadLocal sessionsTransacao = null;

	private ThreadLocal transactionsTransacao = null;

	protected HibernateTransaction() {

	}

	/**
	 * Both holders must be filled on the same thread that later calls commit or rollback, because
	 * get() reads per thread.
	 */
	protected HibernateTransaction(ThreadLocal session, ThreadLocal transaction) {
		transactionsTransacao = transaction;
		sessionsTransacao = session;
	}

	public abstract boolean assertGerenteTransacao();

	public void commit() throws HibernateException {

		Session session = (Session) sessionsTransacao.get();
		if (session != null) {
			Transaction tx = (Transaction) transactionsTransacao.get();
			// If commit throws, the session stays open and bound, so a following rollback can
			// still close it.
			tx.commit();
			session.close();
			sessionsTransacao.set(null);
			transactionsTransacao.set(null);
		} else {
			throw new UnsupportedOperationException("O thread corrente n\ufffdo possui transa\ufffd\ufffdes em andamento.");
		}
	}

	public void rollback() throws HibernateException {

		Session session = (Session) sessionsTransacao.get();
		try {
			if (session == null) {
				throw new UnsupportedOperationException(
						"O thread corrente n\ufffdo possui transa\ufffd\ufffdes em andamento.");
			} else {
				Transaction tx = (Transaction) transactionsTransacao.get();
				tx.rollback();
			}
		} finally {
			if (session != null) {
				session.close();
			}
			sessionsTransacao.set(null);
			transactionsTransacao.set(null);
		}
	}
}
