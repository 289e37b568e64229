/*
 * Test entity for a person with a name, an age, a logical-deletion flag and a lazy link to Cidade
 * through cidade_id. Implementing IEntidadeExcluivelLogicamente exposes excluido, which the tests
 * expect to read FALSE after saving even though no constructor sets it. It has no setId and no
 * setters for name or age, so it is built through its constructor and used as an example filter
 * with nulls in the unused fields.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.entidades;

import br.gov.pb.mp.framework.persistence.entities.AbstractEntity;
import br.gov.pb.mp.framework.persistence.entities.IEntidadeExcluivelLogicamente;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class Pessoa extends AbstractEntity implements IEntidadeExcluivelLogicamente {

	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "nome")
	private String nome;

	@Column(name = "idade")
	private Integer idade;

	@Column(name = "excluido")
	private Boolean excluido;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "cidade_id")
	private Cidade cidade;

	public Pessoa() {
	}

	public Pessoa(String nome, Integer idade, Cidade cidade) {
		this.nome = nome;
		this.idade = idade;
		this.cidade = cidade;
	}

	public Long getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public Integer getIdade() {
		return idade;
	}

	public Boolean getExcluido() {
		return excluido;
	}

	public void setExcluido(Boolean excluido) {
		this.excluido = excluido;
	}

	public Cidade getCidade() {
		return cidade;
	}

	public void setCidade(Cidade cidade) {
		this.cidade = cidade;
	}
}
