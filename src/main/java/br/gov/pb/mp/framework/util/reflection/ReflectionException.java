package br.gov.pb.mp.framework.util.reflection;

/**
 * Falha de reflexão ao ler ou escrever uma propriedade.
 */
public class ReflectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReflectionException(Throwable cause) {
		super(cause);
	}
}
