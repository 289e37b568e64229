/*
 * Unchecked exception that carries either a message or a wrapped cause, so callers need not
 * declare it.
 */
package br.gov.pb.mp.framework.util.exception;

/**
 * Erro de sistema, não verificado.
 */
public class SystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SystemException(String message) {
		super(message);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}
}
