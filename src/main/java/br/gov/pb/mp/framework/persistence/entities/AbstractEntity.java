package br.gov.pb.mp.framework.persistence.entities;

import br.gov.pb.mp.framework.persistence.util.FilterConfig;

import org.hibernate.Hibernate;

/**
 * Base das entidades persistidas pelo HibernateManager. Não possui mapeamento próprio:
 * cada entidade mapeia o seu id, em uma propriedade chamada "id".
 */
public abstract class AbstractEntity {

	private FilterConfig config;

	public abstract Long getId();

	/**
	 * Configuração de filtro da entidade, criada na primeira chamada.
	 */
	public FilterConfig config() {
		if (config == null) {
			config = new FilterConfig();
			config._setEntity(this);
		}
		return config;
	}

	public boolean hasConfig() {
		return config != null;
	}

	/**
	 * Um id nulo ou 0 não é válido.
	 */
	public boolean hasValidID() {
		return getId() != null && getId() != 0;
	}

	/**
	 * Classe da entidade como o Hibernate a mapeia.
	 */
	public Class entityClass() {
		return Hibernate.getClass(this);
	}
}
