package br.gov.pb.mp.framework.persistence.exception;

/**
 * Erro de persistência. A mensagem é a chave do texto; os argumentos completam esse texto.
 */
public class PersistenceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private Object[] args;

	public PersistenceException(String key, Object[] args) {
		super(key);
		this.args = args;
	}

	public PersistenceException(Throwable cause, String key) {
		super(key, cause);
	}

	public Object[] getArgs() {
		return args;
	}
}
