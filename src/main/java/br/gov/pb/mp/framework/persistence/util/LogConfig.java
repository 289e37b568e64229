/*
 * Holder pairing a user object with a Boolean excluido flag that may be null.
 */
package br.gov.pb.mp.framework.persistence.util;

public class LogConfig {

	private Object usuario;
	private Boolean excluido;

	public Object getUsuario() {
		return usuario;
	}

	public void setUsuario(Object usuario) {
		this.usuario = usuario;
	}

	public void setExcluido(Boolean excluido) {
		this.excluido = excluido;
	}

	public Boolean getExcluido() {
		return excluido;
	}

}
