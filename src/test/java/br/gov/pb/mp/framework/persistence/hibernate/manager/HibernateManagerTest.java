/*
 * Integration tests for HibernateManagerImpl against the test entities Cidade and Pessoa. Before
 * each test, popula clears both tables and then saves three cities and five people aged 25 to 65
 * in one committed transaction, so every test starts from the same rows. People are cleared first
 * because they point at cities through cidade_id. The tests cover transactions, insert, update,
 * merge and delete, query by example driven by FilterConfig, paging, relation initialization, raw
 * SQL and HQL, error translation into PersistenceException keys, list merging and
 * RealHibernateTransaction.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.gov.pb.mp.framework.persistence.exception.ConstraintException;
import br.gov.pb.mp.framework.persistence.exception.PersistenceException;
import br.gov.pb.mp.framework.persistence.hibernate.manager.criteria.CriteriaListener;
import br.gov.pb.mp.framework.persistence.hibernate.manager.entidades.Cidade;
import br.gov.pb.mp.framework.persistence.hibernate.manager.entidades.Pessoa;
import br.gov.pb.mp.framework.persistence.hibernate.manager.transaction.RealHibernateTransaction;
import br.gov.pb.mp.framework.persistence.paging.PagedList;
import br.gov.pb.mp.framework.persistence.util.FilterConfig;
import br.gov.pb.mp.framework.persistence.util.SearchMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.proxy.HibernateProxy;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class HibernateManagerTest {

	private HibernateManager manager;
	/**
	 * The saved cities are kept so tests can filter by their generated ids and relate new people
	 * to them.
	 */
	private Cidade joaoPessoa;
	private Cidade campina;
	private Cidade patos;

	@Before
	public void popula() {
		manager = new HibernateManagerImpl();
		manager.beginTransaction();
		manager.deleteAll(Pessoa.class);
		manager.deleteAll(Cidade.class);
		joaoPessoa = (Cidade) manager.saveOrUpdate(new Cidade("João Pessoa"));
		campina = (Cidade) manager.saveOrUpdate(new Cidade("Campina Grande"));
		patos = (Cidade) manager.saveOrUpdate(new Cidade("Patos"));
		manager.saveOrUpdate(new Pessoa("Ana", 25, joaoPessoa));
		manager.saveOrUpdate(new Pessoa("Bruno", 35, joaoPessoa));
		manager.saveOrUpdate(new Pessoa("Carla", 45, campina));
		manager.saveOrUpdate(new Pessoa("Davi", 55, campina));
		manager.saveOrUpdate(new Pessoa("Eva", 65, patos));
		manager.commit();
	}

	/**
	 * Returns the names in list order, so assertions check both the contents and the ordering of
	 * loaded Pessoa lists.
	 */
	private List<String> nomes(List pessoas) {
		List<String> nomes = new ArrayList<String>();
		for (Object pessoa : pessoas) {
			nomes.add(((Pessoa) pessoa).getNome());
		}
		return nomes;
	}

	@Test
	public void commitMantemERollbackDescarta() {
		Pessoa nova = new Pessoa("Fabio", 20, patos);
		manager.beginTransaction();
		manager.saveOrUpdate(nova);
		manager.commit();
		// After commit the session no longer holds the saved object. Excluido comes back FALSE
		// even though the constructor left it null.
		assertFalse(manager.getSession().contains(nova));
		assertEquals(Boolean.FALSE, nova.getExcluido());
		// The five seeded people plus Fabio make 6. The rolled-back deleteAll below must leave all
		// 6 in place.
		assertEquals(6, manager.listAll(Pessoa.class).size());

		manager.beginTransaction();
		manager.deleteAll(Pessoa.class);
		manager.rollback();
		assertEquals(6, manager.listAll(Pessoa.class).size());
	}

	@Test
	public void insereAtualizaMesclaEExclui() {
		manager.beginTransaction();
		Cidade sousa = (Cidade) manager.insert(new Cidade("Sousa"));
		manager.commit();
		sousa.setNome("Sousa PB");
		manager.beginTransaction();
		manager.update(sousa);
		manager.commit();
		assertEquals(1, manager.load(new Cidade("Sousa PB")).size());

		// The copy carries Sousa's id but a different name. Merge must return a separate instance
		// holding the copy's state, renaming "Sousa PB" to "Cajazeiras".
		Cidade copia = new Cidade("Cajazeiras");
		copia.setId(sousa.getId());
		manager.beginTransaction();
		Cidade mesclada = (Cidade) manager.merge(copia);
		manager.commit();
		assertNotSame(copia, mesclada);
		assertEquals("Cajazeiras", mesclada.getNome());
		assertEquals(1, manager.load(new Cidade("Cajazeiras")).size());

		manager.beginTransaction();
		manager.delete(mesclada);
		// Delete is given the list that load returns, which holds only Ana.
		manager.delete(manager.load(new Pessoa("Ana", null, null)));
		manager.commit();
		// 3 seeded cities plus Sousa make 4, and deleting the merged Cajazeiras leaves 3. Removing
		// Ana takes the 5 people down to 4.
		assertEquals(3, manager.listAll(Cidade.class).size());
		assertEquals(4, manager.listAll(Pessoa.class).size());

		manager.beginTransaction();
		manager.deleteAll(Pessoa.class);
		manager.commit();
		assertTrue(manager.listAll(Pessoa.class).isEmpty());
	}

	@Test
	public void carregaPorIdOuFalha() {
		Cidade filtro = new Cidade();
		filtro.setId(patos.getId());
		// A filter with only the id set loads that row. An unknown id such as -1 must raise the
		// not-found key instead of returning an empty list.
		assertEquals("Patos", ((Cidade) manager.load(filtro).get(0)).getNome());
		filtro.setId(-1L);
		try {
			manager.load(filtro);
			fail();
		} catch (PersistenceException e) {
			assertEquals("error.sca.entidade.not-found", e.getMessage());
		}
	}

	@Test
	public void carregaPorExemplo() {
		// Uppercase "PATOS" finds the stored "Patos".
		assertEquals(1, manager.load(new Cidade("PATOS")).size());
		// Under the like mode, lowercase "joao" without the accent must match only João Pessoa.
		Cidade semAcento = new Cidade("joao");
		semAcento.config().addLikeProperty("nome", SearchMode.ANYWHERE_IGNORE_CASE);
		List<Cidade> cidades = manager.load(semAcento);
		assertEquals(1, cidades.size());
		assertEquals(joaoPessoa.getId(), cidades.get(0).getId());

		// Filtering through the related city's name picks Carla and Davi, and the descending order
		// puts Davi first.
		Pessoa porCidade = new Pessoa(null, null, new Cidade("campina grande"));
		porCidade.config().addOrderBy("nome", FilterConfig.Ordem.desc);
		assertEquals(Arrays.asList("Davi", "Carla"), nomes(manager.load(porCidade)));

		// Ignoring nome drops the Ana criterion, so idade > 30 keeps Bruno 35, Carla 45, Davi 55
		// and Eva 65. Ordering by age and capping at 2 leaves Bruno and Carla.
		Pessoa configurada = new Pessoa("Ana", null, null);
		configurada.config().ignore("nome");
		configurada.config().addRestriction(Restrictions.gt("idade", 30));
		configurada.config().addOrderBy("idade");
		configurada.config().setMaxResults(2);
		assertEquals(Arrays.asList("Bruno", "Carla"), nomes(manager.load(configurada)));

		manager.beginTransaction();
		manager.saveOrUpdate(new Pessoa("Fabio", 20, null));
		manager.commit();
		// Fabio has no city. A related city whose id is 0 still yields all 6 people, Fabio
		// included.
		Cidade idZero = new Cidade();
		idZero.setId(0L);
		assertEquals(6, manager.load(new Pessoa(null, null, idZero)).size());
	}

	@Test
	public void carregaPaginado() {
		Pessoa filtro = new Pessoa();
		filtro.config().setPaged(true);
		filtro.config().setResultsPerPage(2);
		filtro.config().addOrderBy("nome");
		// 5 people at 2 per page make 3 pages. Page 1 holds Ana and Bruno, and page 2 starts with
		// Carla.
		PagedList pagina = (PagedList) manager.load(filtro);
		assertEquals(Arrays.asList("Ana", "Bruno"), nomes(pagina));
		assertEquals(5, pagina.getResultCount());
		assertEquals(3, pagina.getPageCount());
		pagina.setCurrentPage(2);
		assertEquals("Carla", ((Pessoa) pagina.get(0)).getNome());

		// Also asking to initialize relations must not change the first page returned.
		filtro.config().setInitialize(true);
		assertEquals(Arrays.asList("Ana", "Bruno"), nomes(manager.load(filtro)));
	}

	@Test
	public void inicializaRelacionamentos() {
		manager.beginTransaction();
		// Both loads run in one transaction. After commit, Ana's city, loaded without initialize,
		// is still an uninitialized proxy. Eva's city, loaded with initialize, is a real Cidade
		// whose name can be read.
		Pessoa ana = (Pessoa) manager.load(new Pessoa("Ana", null, null)).get(0);
		Pessoa filtro = new Pessoa("Eva", null, null);
		filtro.config().setInitialize(true);
		Pessoa eva = (Pessoa) manager.load(filtro).get(0);
		manager.commit();
		assertFalse(manager.isInitialized(ana.getCidade()));
		assertFalse(eva.getCidade() instanceof HibernateProxy);
		assertEquals("Patos", eva.getCidade().getNome());

		// Passing the collection along with the entity makes Patos's people readable after the
		// transaction has ended.
		manager.initialize(eva.getCidade(), eva.getCidade().getPessoas());
		assertEquals("Eva", eva.getCidade().getPessoas().iterator().next().getNome());
	}

	@Test
	public void carregaPorIdsEPorCriteria() {
		assertEquals(2, manager.load(Cidade.class, Arrays.asList(joaoPessoa.getId(), patos.getId())).size());
		assertEquals(3, manager.listAll(Cidade.class).size());

		// A standalone FilterConfig naming pessoas as a load property lets the criteria result
		// expose Campina Grande's two people after commit.
		FilterConfig config = new FilterConfig();
		config.addLoadProperty("pessoas");
		manager.beginTransaction();
		List<Cidade> cidades = manager.createCriteria(Cidade.class, new CriteriaListener() {
			public Criteria initializeCriteria(Criteria criteria) {
				return criteria.add(Restrictions.eq("nome", "Campina Grande"));
			}
		}, config);
		manager.commit();
		assertEquals(1, cidades.size());
		assertEquals(2, cidades.get(0).getPessoas().size());
	}

	@Test
	public void executaSQLEHQL() {
		// Each row comes back as a map keyed by column name. Ordered by name, Campina Grande is
		// first.
		List<Map<String, Object>> linhas = manager.executeSQL("select nome from cidade order by nome");
		assertEquals("Campina Grande", linhas.get(0).get("nome"));

		// With 5 rows at 2 per page, page 3 holds only Eva.
		PagedList<Map<String, Object>> paginada = (PagedList) manager.executeSQL("select nome from pessoa order by nome", true);
		paginada.setResultsPerPage(2);
		paginada.setCurrentPage(3);
		assertEquals(5, paginada.getResultCount());
		assertEquals("Eva", paginada.get(0).get("nome"));

		// The list parameter expands inside the in clause. Of Ana 25, Bruno 35 and Eva 65, only
		// those over 30 remain, with Bruno first.
		Map<String, Object> parametros = new HashMap<String, Object>();
		parametros.put("nomes", Arrays.asList("Ana", "Bruno", "Eva"));
		parametros.put("idade", 30);
		List<Map<String, Object>> filtradas = manager.executeSQL("select nome from pessoa where nome in (:nomes) and idade > :idade order by nome", parametros);
		assertEquals("Bruno", filtradas.get(0).get("nome"));
		assertEquals(2, filtradas.size());

		// Passing the entity class maps the SQL rows to Cidade. ExecuteHQL runs an HQL string
		// directly.
		assertEquals(3, manager.executeSQL("select * from cidade", Cidade.class).size());
		assertEquals(5, manager.executeHQL("from Pessoa").size());
	}

	@Test
	public void sqlQueFalhaForaDeTransacaoNaoImpedeAsSeguintes() {
		// A failing query outside a transaction must surface as the generic database error key.
		// The manager must stay usable afterwards, both for plain reads and for a new transaction.
		try {
			manager.executeSQL("select nada from cidade");
			fail();
		} catch (PersistenceException e) {
			assertEquals("exception.database.error", e.getMessage());
		}
		assertEquals(3, manager.listAll(Cidade.class).size());
		manager.beginTransaction();
		assertEquals(5, manager.listAll(Pessoa.class).size());
		manager.commit();
	}

	@Test
	public void executaQueryPaginaEConta() {
		// Parameter names are given in a different order from the HQL and are bound by name. With
		// cid -1 and n 20 all five people qualify, and the paging arguments 1 and 2 skip Ana and
		// return Bruno and Carla.
		String hql = "from Pessoa p where p.idade > :n and p.cidade.id <> :cid order by p.nome";
		String[] nomes = new String[] {"cid", "n"};
		assertEquals(Arrays.asList("Bruno", "Carla"), nomes(manager.executeQuery(hql, nomes, new Object[] {-1L, 20}, 1, 2, false)));

		// Excluding Patos and requiring an age over 30 leaves Bruno, Carla and Davi. Both the
		// paged result count and countQuery must therefore give 3.
		PagedList paginada = (PagedList) manager.executeQuery(hql, nomes, new Object[] {patos.getId(), 30}, true);
		assertEquals(3, paginada.getResultCount());
		assertEquals("Bruno", ((Pessoa) paginada.get(0)).getNome());
		assertEquals(Integer.valueOf(3), manager.countQuery(hql, nomes, new Object[] {patos.getId(), 30}));

		// Names that are prefixes of one another, such as idade and idadeMinima, must still bind
		// correctly. An age between 30 and 50 with a name starting with C leaves only Carla, aged
		// 45.
		String prefixos = "from Pessoa p where p.idade > :idadeMinima and p.nome like :inicio||'%' and p.idade < :idade";
		assertEquals(Integer.valueOf(1), manager.countQuery(prefixos, new String[] {"idade", "idadeMinima", "inicio"}, new Object[] {50, 30, "C"}));
	}

	@Test
	public void objetoNaoEncontradoViraErroDeIntegridade() {
		// The exception becomes the integrity error key. Its args hold a message key built from
		// the ClienteTO class name, followed by the missing id 7.
		try {
			manager.trataException(new ObjectNotFoundException(7L, "a.b.ClienteTO"));
			fail();
		} catch (PersistenceException e) {
			assertEquals("exception.database.error.integridade-dados", e.getMessage());
			assertArrayEquals(new Object[] {"exception.to.cliente", 7L}, e.getArgs());
		}
	}

	/**
	 * Cidade.nome is unique, so saving a second Patos makes commit throw ConstraintException.
	 */
	@Test(expected = ConstraintException.class)
	public void commitQueQuebraUnicidadeLancaConstraintException() {
		manager.beginTransaction();
		manager.saveOrUpdate(new Cidade("Patos"));
		manager.commit();
	}

	@Test
	public void mesclaListasEBloqueia() {
		// After mergeLists, the persistent list holds exactly the new items in their order. The
		// new list keeps only patos, the item that was not already persisted.
		List persistentes = new ArrayList(Arrays.asList(joaoPessoa, campina));
		List novas = new ArrayList(Arrays.asList(campina, patos));
		manager.mergeLists(persistentes, novas);
		assertEquals(Arrays.asList(campina, patos), persistentes);
		assertEquals(Arrays.asList(patos), novas);

		manager.beginTransaction();
		// Lock reattaches the detached city, so the session must contain it.
		manager.lock(joaoPessoa);
		assertTrue(manager.getSession().contains(joaoPessoa));
		manager.commit();
	}

	@Test
	public void transacaoRealConfirmaEDesfaz() {
		// Each pass opens its own session and stores it and its transaction in the thread locals
		// that RealHibernateTransaction reads. Sousa is rolled back and Cajazeiras committed, so
		// only Cajazeiras is found afterwards.
		ThreadLocal sessoes = new ThreadLocal();
		ThreadLocal transacoes = new ThreadLocal();
		for (String nome : new String[] {"Sousa", "Cajazeiras"}) {
			Session session = manager.getSessionFactory().openSession();
			sessoes.set(session);
			transacoes.set(session.beginTransaction());
			session.save(new Cidade(nome));
			if (nome.equals("Sousa")) {
				new RealHibernateTransaction(sessoes, transacoes).rollback();
			} else {
				new RealHibernateTransaction(sessoes, transacoes).commit();
			}
		}
		assertTrue(manager.load(new Cidade("Sousa")).isEmpty());
		assertEquals(1, manager.load(new Cidade("Cajazeiras")).size());
	}
}
