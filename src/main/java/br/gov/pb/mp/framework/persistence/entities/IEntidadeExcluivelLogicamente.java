package br.gov.pb.mp.framework.persistence.entities;

/**
 * Entidade cuja exclusão é marcada pelo campo excluido.
 */
public interface IEntidadeExcluivelLogicamente {

	public Boolean getExcluido();

	public void setExcluido(Boolean excluido);
}
