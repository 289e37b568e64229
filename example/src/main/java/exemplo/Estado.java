/*
 * JPA entity for a state with a generated id and a name column. It extends AbstractEntity, so an
 * instance can be saved by the manager and can also act as a query-by-example filter.
 */
package exemplo;

import br.gov.pb.mp.framework.persistence.entities.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Estado extends AbstractEntity {

	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "nome")
	private String nome;

	public Estado() {
	}

	public Estado(String nome) {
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
}
