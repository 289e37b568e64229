/*
 * Test entity for a city with a generated id, a unique name column, and the inverse side of
 * Pessoa.cidade as a set of people. The constraint-exception test depends on the unique name. The
 * set has no setter and is populated through the mapping.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.entidades;

import br.gov.pb.mp.framework.persistence.entities.AbstractEntity;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Cidade extends AbstractEntity {

	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "nome", unique = true)
	private String nome;

	@OneToMany(mappedBy = "cidade")
	private Set<Pessoa> pessoas;

	public Cidade() {
	}

	public Cidade(String nome) {
		this.nome = nome;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Set<Pessoa> getPessoas() {
		return pessoas;
	}
}
