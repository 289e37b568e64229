package br.gov.pb.mp.framework.persistence.hibernate.manager;

import org.hibernate.Session;

/**
 * Interface para prover {@link Session}.
 * 
 */
public interface ISessionProvider {

	/**
	 * Retorna uma Session para ser utilizada em uma operação.
	 * @return
	 */
	public Session getSession();

	/**
	 * Efetua o close() da session quando não for mais necessária
	 * 
	 * @param s
	 */
	public void close(Session s);
}
