package br.gov.pb.mp.framework.persistence.entities;

/**
 * Entidade cuja exclusão é registrada na propriedade dataExclusao.
 */
public interface IEntidadeRastreavel {

}
