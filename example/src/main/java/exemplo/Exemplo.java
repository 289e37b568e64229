/*
 * Runs a small demo against HibernateManagerImpl. One committed transaction saves a state and five
 * municipalities. A like filter then finds the names containing "joao", and a paged load of every
 * municipality prints its page information.
 */
package exemplo;

import br.gov.pb.mp.framework.persistence.hibernate.manager.HibernateManager;
import br.gov.pb.mp.framework.persistence.hibernate.manager.HibernateManagerImpl;
import br.gov.pb.mp.framework.persistence.paging.PagedList;
import br.gov.pb.mp.framework.persistence.util.SearchMode;

/**
 * Salva alguns municípios, busca por semelhança sem acentos e pagina o resultado.
 */
public class Exemplo {

	public static void main(String[] args) {
		HibernateManager manager = new HibernateManagerImpl();

		manager.beginTransaction();
		// The instance returned by saveOrUpdate is kept and passed to each municipality, so each
		// one references the saved state.
		Estado paraiba = (Estado) manager.saveOrUpdate(new Estado("Paraíba"));
		for (String nome : new String[] {"João Pessoa", "Campina Grande", "Patos", "Sousa", "Cajazeiras"}) {
			manager.saveOrUpdate(new Municipio(nome, paraiba));
		}
		manager.commit();

		// The state is left null and the like mode replaces exact matching on nome with a
		// case-insensitive match anywhere in the text.
		Municipio filtro = new Municipio("joao", null);
		filtro.config().addLikeProperty("nome", SearchMode.ANYWHERE_IGNORE_CASE);
		for (Object municipio : manager.load(filtro)) {
			System.out.println("Encontrado: " + ((Municipio) municipio).getNome());
		}

		Municipio todos = new Municipio();
		todos.config().setPaged(true);
		todos.config().setResultsPerPage(2);
		// Paging switched on in the config makes load return a PagedList. With 5 municipalities at
		// 2 per page there are 3 pages.
		PagedList pagina = (PagedList) manager.load(todos);
		pagina.setCurrentPage(1);
		System.out.println("Página: " + pagina.getPageInfo());
	}
}
