/*
 * JPA entity for a municipality with a generated id, a name column and a many-to-one link to
 * Estado, stored in the estado_id column.
 */
package exemplo;

import br.gov.pb.mp.framework.persistence.entities.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class Municipio extends AbstractEntity {

	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "nome")
	private String nome;

	/**
	 * Because this link is lazy, the referenced Estado may come back as an uninitialized proxy.
	 * The test inicializaRelacionamentos checks this for the equivalent Pessoa.cidade link.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "estado_id")
	private Estado estado;

	public Municipio() {
	}

	public Municipio(String nome, Estado estado) {
		this.nome = nome;
		this.estado = estado;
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

	public Estado getEstado() {
		return estado;
	}

	public void setEstado(Estado estado) {
		this.estado = estado;
	}
}
