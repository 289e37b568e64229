/*
 * Manages Hibernate sessions and transactions and offers loading, querying, saving and deleting of
 * entities on top of them. The SessionFactory is static and shared by all instances; only the
 * first constructor call that finds none builds it. Each thread's current session is bound through
 * ManagedSessionContext, getSession opens and binds one when none is bound, and every session it
 * opens is also recorded in a per-thread list so closeSessions can close them all. Writes are
 * meant to run between beginTransaction and commit or rollback, which unbind and close the session
 * so the next call starts a new one. Caught failures pass through trataException, which converts
 * them to PersistenceException or ConstraintException.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager;

import br.gov.pb.mp.framework.persistence.entities.AbstractEntity;
import br.gov.pb.mp.framework.persistence.entities.IEntidadeExcluivelLogicamente;
import br.gov.pb.mp.framework.persistence.exception.ConstraintException;
import br.gov.pb.mp.framework.persistence.exception.PersistenceException;
import br.gov.pb.mp.framework.persistence.hibernate.manager.annotation.Ignore;
import br.gov.pb.mp.framework.persistence.hibernate.manager.criteria.CriteriaListener;
import br.gov.pb.mp.framework.persistence.hibernate.manager.criteria.EntityCriteria;
import br.gov.pb.mp.framework.persistence.hibernate.manager.paging.CriteriaPagedList;
import br.gov.pb.mp.framework.persistence.hibernate.manager.paging.HQLPagedList;
import br.gov.pb.mp.framework.persistence.hibernate.manager.paging.SQLPagedList;
import br.gov.pb.mp.framework.persistence.hibernate.manager.transaction.HibernateTransaction;
import br.gov.pb.mp.framework.persistence.util.FilterConfig;
import br.gov.pb.mp.framework.persistence.util.TraceLogger;
import br.gov.pb.mp.framework.util.exception.SystemException;
import br.gov.pb.mp.framework.util.reflection.Bean;
import br.gov.pb.mp.framework.util.reflection.ReflectionException;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.context.ManagedSessionContext;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.transform.AliasToEntityMapResultTransformer;

public class HibernateManager implements ISessionProvider {
	private static final String PREFIXO_EXCEPTION_TO = "exception.to.";
	private static final TraceLogger logger = new TraceLogger(HibernateManager.class);
	
	private static Session localSession = null;
	/**
	 * Per-thread record of sessions opened by createSession, created lazily by getOpenSessions and
	 * emptied by closeSessions; it still holds sessions after they are unbound.
	 */
	private static ThreadLocal<List<Session>> openSessions = new ThreadLocal<List<Session>>();
	/**
	 * Static, so a factory built by one instance serves every instance.
	 */
	private static SessionFactory sessionFactory;
	private Configuration configuration;

	public HibernateManager() throws PersistenceException {
		this(null);
	}

	/**
	 * If an earlier instance already built the shared factory, the given configuration is only
	 * stored and no new factory is built.
	 */
	public HibernateManager(Configuration configuration) throws PersistenceException {
		this.configuration = configuration;
		try {
			if (getSessionFactory() == null) {
				initSessionFactory();
			}	
		} catch (Exception e) {
			this.trataException(e);
		}
		
	}

	protected void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		// Builds a new factory from the given configuration, replacing the shared one for all
		// instances, and closes the one it replaces.
		SessionFactory anterior = getSessionFactory();
		setSessionFactory(configuration.buildSessionFactory());
		if (anterior != null) {
			anterior.close();
		}
	}

	/**
	 * With no configuration given, the default one is used; configure() loads the standard
	 * Hibernate configuration resource before the factory is built from it.
	 */
	protected void initSessionFactory() throws Exception {
		if (this.configuration == null) {
			this.configuration = defaultConfiguration();
		} 
		this.configuration.configure();
		setSessionFactory(this.configuration.buildSessionFactory());
	}

	private Configuration defaultConfiguration() {
		return new AnnotationConfigurationWithWildcard();
	}

	protected void setSessionFactory(SessionFactory newSessionFactory) {
		sessionFactory = newSessionFactory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public boolean isInitialized(AbstractEntity subEntity) {
		return Hibernate.isInitialized(subEntity);
	}

	/**
	 * Closes every session this thread opened and unbinds the current one, so each transaction
	 * starts on a freshly opened session.
	 */
	public void beginTransaction() throws PersistenceException {
		HibernateTransaction transacao = null;
		try {
			Session session = null;
			
			closeSessions();

			if (localSession != null) {
				closeSession();
			}
			session = getSession();
			// Auto-commit is switched off on the JDBC connection so its statements wait for the
			// commit or rollback.
			session.connection().setAutoCommit(false);
			session.beginTransaction();
		} catch (Exception e) {
			this.trataException(e);
		}
	}

	/**
	 * Opens and binds a session when none is bound, like getSession.
	 */
	private Session getLocalSession() {
		return getSession();
	}
	
	/**
	 * The session is added to the per-thread list so closeSessions can close it even after it has
	 * been unbound.
	 */
	private Session createSession() {
		Session session = getSessionFactory().openSession();
		getOpenSessions().add(session);
		return session;
	}

	/**
	 * After binding, getCurrentSession on the factory returns this session for the current thread.
	 */
	private void setLocalSession(org.hibernate.classic.Session session) {
		ManagedSessionContext.bind(session);
	}

	/**
	 * Within an active transaction the session stays open and bound, for the commit to come.
	 */
	public void close(Session session) {
		if (!session.getTransaction().isActive()) {
			// Unbinds whatever session is bound to the factory for this thread, not necessarily
			// the one passed in.
			ManagedSessionContext.unbind(getSessionFactory());
			getOpenSessions().remove(session);
			session.close();
		}
	}

	/**
	 * Repeated calls in one thread return the same session until something unbinds it.
	 */
	public Session getSession() throws PersistenceException {
		if (!ManagedSessionContext.hasBind(getSessionFactory())) {
			setLocalSession((org.hibernate.classic.Session) createSession());
		}
		return getSessionFactory().getCurrentSession();
	}
	
	protected void closeSession() {
		// unbind returns null when nothing is bound, which the null check below allows for.
		Session session = ManagedSessionContext.unbind(getSessionFactory());
		getOpenSessions().remove(session);
		if (session != null && session.isOpen()) {
			session.close();
		}
	}

	/**
	 * The finally block clears the session's first-level cache and unbinds and closes it, so the
	 * next call opens a new session.
	 */
	public void rollback() throws PersistenceException {
		logger.entering();
		Session session = getLocalSession();
		
		Transaction tx = session.getTransaction();
		if (tx == null) {
			logger.log("Não é possível fazer commit: sem transação.");
			return;
		}
		try {
			if (tx != null) {
				tx.rollback();
			}
		} catch (Exception e) {
			this.trataException(e);
		} finally {
			session.clear();
			closeSession();
			logger.exiting();
		}
	}

	/**
	 * Flushing first sends pending inserts, updates and deletes before the commit; the session is
	 * unbound and closed in the finally block whether the commit succeeds or not.
	 */
	public void commit() throws PersistenceException {
		Session session = getLocalSession();	

		Transaction tx = session.getTransaction();
		if (tx == null) {
			logger.log("Não é possível fazer commit: sem transação.");
			return;
		}
		try {
			session.flush();
			tx.commit();
		} catch (Exception e) {
			BatchUpdateException bue;
			SQLException sql;
			// Attempts to surface the underlying SQL error of a failed batch
			try {
	                bue = (BatchUpdateException)e.getCause();
	                sql = bue.getNextException();
	                String message = sql.getMessage();
	                this.trataException(new PersistenceException(e, message));
			} catch (Exception ex) {
				
			}

			if (tx != null) {
				tx.rollback();
			}
			// The original failure is converted and thrown after the rollback; closeSession still
			// runs in the finally block.
			this.trataException(e);
		} finally {
			closeSession();
			logger.exiting();         
		}
	}
	
	private Transaction getLocalTransaction() {
		return getLocalSession().getTransaction();
	}

	/**
	 * A null list gives null and an empty list gives an empty list without any query; otherwise it
	 * selects rows whose id is in the list, with no extra property loading because no FilterConfig
	 * is passed.
	 */
	public List load(Class clazz, final List<Long> ids) throws PersistenceException {
		if (ids == null) {
			return null;
		}
		if (ids.isEmpty()) {
			return new ArrayList();
		}

		List entities = createCriteria(clazz, 
			new CriteriaListener() {
				public Criteria initializeCriteria(Criteria criteria) {
					criteria = criteria.add(Restrictions.in("id", ids));
					return criteria;
				}
			}
		);
		
		return entities;
	}	
	
	/**
	 * With a valid id and without the by-id-and-attributes option, the row is fetched by id and
	 * returned as a one-element list, or a not-found PersistenceException is thrown carrying the
	 * id and the class's simple name; otherwise the entity's filled fields become filters.
	 */
	@SuppressWarnings("unchecked")
	public List<AbstractEntity> load(AbstractEntity entity, Criterion[] criterion) throws PersistenceException {
		
		if (entity == null) {
			throw new SystemException("Entidade utilizada como filtro está nula!");
		}
		
		boolean buscarComIdEAtributos = entity.config().isBuscarComIdEAtributos();
		if (!buscarComIdEAtributos && entity.hasValidID()) {
			
			List list = new ArrayList();
			AbstractEntity returnedEntity = this.loadById(entity);
			if (returnedEntity == null) {
				throw new PersistenceException("error.sca.entidade.not-found", new String[] {entity.getId() + "", entity.entityClass().getSimpleName()});
			}
			list.add(returnedEntity);
			return list;
			
		} else {
			// De acordo com a configuração, irá tentar buscar comparando atributo-a-atributo dos filtros, ignorando o id definido
			return loadByFields(entity, criterion);
			
		}
	}

	/**
	 * Same as the two-argument load with no extra criteria.
	 */
	public List load(AbstractEntity entity) throws PersistenceException {
		return load(entity, new Criterion[0]);
	}

	
	/**
	 * Paged mode builds a criteria not tied to any session and wraps it in a CriteriaPagedList
	 * that gets its sessions from this manager; non-paged mode lists at once on the bound session.
	 */
	@SuppressWarnings("unchecked")
	private List loadByFields(AbstractEntity entity, Criterion[] criterion)throws PersistenceException { 
       List<AbstractEntity> result = null;
       Session session = null;
       
       boolean isPaged = entity.config().isPaged();
       
        try {
            Criteria criteria = null;
            if(isPaged) {
                criteria = new CriteriaImpl(entity.entityClass().getName(), null);
            } else {
            	session = getSession();
            	criteria = session.createCriteria(entity.entityClass());
            }
            
            criteria = EntityCriteria.fillCriteriaWithFields(entity, criteria, true);
            criteria = EntityCriteria.addCriterion(criteria, criterion);
                       
            if(isPaged) {
                CriteriaPagedList paged = new CriteriaPagedList((CriteriaImpl)criteria);
                paged.setResultsPerPage(entity.config().getResultsPerPage());                
                paged.setSessionProvider(this);
                // Counting needs its own criteria with the same filters, because a count
                // projection on the listing criteria would replace its rows with the count.
                CriteriaImpl countCriteria = new CriteriaImpl(entity.entityClass().getName(), null);
                countCriteria = (CriteriaImpl)EntityCriteria.fillCriteriaWithFields(entity, countCriteria, false);
                countCriteria = (CriteriaImpl)EntityCriteria.addCriterion(countCriteria, criterion);
                countCriteria.setProjection(Projections.count("id"));
                paged.setCountCriteria(countCriteria);
                result = paged;
            } else {
                result = criteria.list();
            }

            // With the initialize option the result is replaced by a new ArrayList of unproxied
            // entities, so a paged result is no longer a CriteriaPagedList.
            if(entity.config().isInitialize()) {
                result = this.initializeAndUnproxy(result);
            }

       } catch(Exception e) {
           this.trataException(e);
       }
       
       return result;
   }
	
	
	@SuppressWarnings("unchecked")
	public List createCriteria(Class clazz, CriteriaListener listener) throws PersistenceException {
		return this.createCriteria(clazz, listener, null);
	}	

	/**
	 * The listener adds restrictions to the criteria; only the first row's type is checked before
	 * the properties named in filterConfig are loaded into every row within the same session.
	 */
	@SuppressWarnings("unchecked")
	public List createCriteria(Class clazz, CriteriaListener listener, FilterConfig filterConfig) throws PersistenceException {
		List result = null;
		Session session = null;

		try {
			session = getSession();		
			
			Criteria criteria = session.createCriteria(clazz);
			
			criteria = listener.initializeCriteria(criteria);
			
			result = criteria.list();
			
			if (result != null && !result.isEmpty()) {
				Object first = result.iterator().next();
				if (first instanceof AbstractEntity) {
					initialize(session, result, filterConfig);
				}
			}
		} catch (Exception e) {
			this.trataException(e);
		}

		return result;
	}

	/**
	 * Not paged: runs at once and returns one map per row.
	 */
	public List<Map<String, Object>> executeSQL(String sql) throws PersistenceException {
		return executeSQL(sql, false);
	}
	
	/**
	 * In paged mode an SQLPagedList is returned that runs the SQL later through this manager;
	 * otherwise each row becomes a map from column alias to value.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> executeSQL(String sql, boolean isPaged) throws PersistenceException {
		Session session = null;
		SQLPagedList list = null;
		try {
			session = getSession();
			if (isPaged) {
				list = new SQLPagedList(sql);
				list.setSessionProvider(this);
				return list;
			}
			Query query = session.createSQLQuery(sql);
			query.setResultTransformer(new AliasToEntityMapResultTransformer());
			return query.list();
		} catch (Exception e) {
			this.trataException(e);
		}
		return list;
	}
	
	/**
	 * A Collection value is bound with setParameterList so it expands into a list, as in an IN
	 * clause; a null map binds nothing, and exceptions here are not converted.
	 */
	@SuppressWarnings("unchecked")
	public List executeSQL(String statement, Map<String, Object> filterMap) {
		Session session = getSession();
		Query query = session.createSQLQuery(statement);
		query.setResultTransformer(new AliasToEntityMapResultTransformer());
		
		if (filterMap == null) {
			filterMap = new HashMap();
		}

		for (Map.Entry<String, Object> entry : filterMap.entrySet()) {
			if (entry.getValue() instanceof Collection) {
				query.setParameterList(entry.getKey(), (Collection) entry.getValue());
			} else {
				query.setParameter(entry.getKey(), entry.getValue());
			}
		}

		return query.list();
	}

	/**
	 * Each row is mapped to an instance of entityClass.
	 */
	@SuppressWarnings("unchecked")
	public List<AbstractEntity> executeSQL(String sql, Class entityClass) throws PersistenceException {
		Session session = null;
		List<AbstractEntity> list = null;
		try {
			session = getSession();
			Query q = session.createSQLQuery(sql).addEntity(entityClass);
			list = q.list();
		} catch (Exception e) {
			this.trataException(e);
		}
		return list;
	}
	
	/**
	 * Runs the HQL unpaged with no parameters.
	 */
	@SuppressWarnings("unchecked")
	public List<AbstractEntity> executeHQL(String hql) throws PersistenceException {
		Session session = null;
		List<AbstractEntity> list = null;
		try {
			session = getSession();
			Query q = session.createQuery(hql);
			list = listQuery(q, Collections.EMPTY_MAP, false);
		} catch (Exception e) {
			this.trataException(e);
		}
		
		return list;
	}

	/**
	 * Returns without work when there are no entities or no properties to load.
	 */
	private void initialize(Session session, List<AbstractEntity> entities, FilterConfig filterConfig) throws PersistenceException, ReflectionException {
		
		if (entities == null || filterConfig == null || filterConfig.getLoadProperties() == null) {
			return;
		}
		
		for (AbstractEntity entity : entities) {
			initialize(session, entity, filterConfig);
		}
	}

	/**
	 * Each listed property is read and, when it is an entity or persistent collection, loaded
	 * within the given session.
	 */
	private void initialize(Session session, AbstractEntity entity, FilterConfig filterConfig) throws PersistenceException, ReflectionException {
		
		if (entity == null || filterConfig == null || filterConfig.getLoadProperties() == null || filterConfig.getLoadProperties().isEmpty()) {
			return;
		}	
		
		
		List<String> propertyList = filterConfig.getLoadProperties();
		
		for (String prop : propertyList) {
			inicializeObject(entity, session, prop);
		}		
		
		initialize(entity, propertyList, session);
	}
	
	/**
	 * When the value is an entity or persistent collection it is loaded after the owner is locked
	 * into the session; when the entity is itself a persistent collection, each element is handled
	 * instead and null is returned.
	 */
	private Object inicializeObject(AbstractEntity entity, Session session, String prop) throws ReflectionException, PersistenceException{
		if (entity != null) {
			if (!(entity instanceof PersistentCollection)) {
				Object obj = Bean.getProperty(entity, prop);
				if (obj instanceof AbstractEntity) {
					initialize(entity, obj, session);
				} else if (obj instanceof PersistentCollection) {
					initialize(entity, obj, session);
				}
				return obj;
			} else {
				Collection<AbstractEntity> ps = (Collection) entity;
				
				for (AbstractEntity objeto : ps) {
					inicializeObject(objeto, session, prop);
				}
			}
		}
		return null;
	}

	/**
	 * session.get returns null when no row has the id; with the initialize option the result is
	 * loaded and unproxied to depth 3.
	 */
	private AbstractEntity loadById(AbstractEntity entity) throws PersistenceException {
		 
		AbstractEntity result = null;
	    Session session = null;
	
	    try{
	        session = getSession();
	        result = (AbstractEntity)session.get(entity.entityClass(), entity.getId());
	
	        if(entity.config().isInitialize()) {
	            result = this.initializeAndUnproxy(result);
	        }
	
	    } catch(Exception e) {
	        this.trataException(e);
	    }
	    return result;
	}
	
	/**
	 * Uses the bound session and closes it afterwards; the READ lock attaches the entity to that
	 * session so its lazy property can be loaded.
	 */
	public void initialize(AbstractEntity entidade, Object propriedade) throws PersistenceException {
		Session session = null;
		try {
			session = getSession();
			session.lock(entidade, LockMode.READ);
			Hibernate.initialize(propriedade);
		} catch (Exception e){
			this.trataException(e);
		}finally {
			this.closeSession();
		}
	}


	/**
	 * Same as above on the caller's session, which is left open.
	 */
	public void initialize(AbstractEntity entidade, Object propriedade, Session session) throws PersistenceException {
			try {
				session.lock(entidade, LockMode.READ);
				Hibernate.initialize(propriedade);
			} catch (Exception e){
				this.trataException(e);
			}
	}

	/**
	 * Rethrows the exception to pick a branch by type, so it never returns normally: a missing row
	 * gives a key such as "exception.to.cliente" with the identifier, a constraint violation gives
	 * ConstraintException, a PersistenceException passes unchanged and anything else is wrapped
	 * under a generic key.
	 */
	public void trataException(Exception exception) throws PersistenceException {
		logger.exception(exception);
	    try {
	        throw exception;
	    } catch(ObjectNotFoundException e) {
	        String entidade = this.createkey(this.extractNomeTo(e.getEntityName()));
	        Object key = e.getIdentifier();
	        throw new PersistenceException("exception.database.error.integridade-dados", new Object[] {entidade, key});
	    } catch(ConstraintViolationException e) {
	    	throw new ConstraintException(e);
	    } catch(PersistenceException e) {
	           throw e;            
	    } catch(Exception e) {
	        throw new PersistenceException(exception, "exception.database.error");
	    }
	}

	/**
	 * The cut starts after the last dot, or at the start of a name with no dot, and drops the
	 * last two characters. "a.b.ClienteTO" gives "cliente".
	 */
	public String extractNomeTo(String clazzName) {
		// A simple name under three characters makes substring throw.
		int p = clazzName.lastIndexOf(".");
		String nome = clazzName.substring(p + 1);
		return nome.substring(0, 1).toLowerCase() + nome.substring(1, nome.length() - 2);
	}

	/**
	 * Following the example above, "cliente" gives "exception.to.cliente".
	 */
	private String createkey(String nome) {
		return PREFIXO_EXCEPTION_TO + nome.toLowerCase();
	}

	/**
	 * Saves on the bound session; the same instance is returned.
	 */
	public AbstractEntity insert(AbstractEntity entity) throws PersistenceException {
		Session session = getLocalSession();
		try {
			session.save(entity);
		} catch (Exception e) {
			logger.exception(e);
			this.trataException(e);
		}
		return entity;
	}
	
	/**
	 * Sets a missing logical-deletion flag before saving and passes the class name from
	 * entityClass() as the entity name.
	 */
	public AbstractEntity saveOrUpdate(AbstractEntity entity) throws PersistenceException {
		verificaExcluir(entity);
		Session session = getLocalSession();

		try {
			if (session == null) {
				throw new RuntimeException("Não existe nenhuma sessão ativa!");
			}
			
			session.saveOrUpdate(entity.entityClass().getName(), entity);
		} catch (Exception e) {
			logger.exception(e);
			this.trataException(e);
		}

		return entity;
	}

	/**
	 * Only a null flag is set to false; true or false values are kept.
	 */
	private void verificaExcluir(AbstractEntity entity) {
		if (entity instanceof IEntidadeExcluivelLogicamente){
			IEntidadeExcluivelLogicamente excluivel = (IEntidadeExcluivelLogicamente) entity;
			if (excluivel.getExcluido() == null){
				excluivel.setExcluido(false);
			}
		}
	}

	/**
	 * Returns the persistent copy made by Session.merge, not the argument, so callers must use the
	 * returned value.
	 */
	@SuppressWarnings("unchecked")
	public AbstractEntity merge(AbstractEntity entity) throws PersistenceException {
		Session session = getLocalSession();
		verificaExcluir(entity);
		try {
			if (session == null) {
				throw new RuntimeException("Não existe nenhuma sessão ativa!");
			}
			entity = (AbstractEntity) session.merge(entity.entityClass().getName(), entity);
		} catch (Exception e) {
			logger.exception(e);
			this.trataException(e);
		}
		return entity;
	}

	public void update(AbstractEntity entity) throws PersistenceException {
		Session session = getLocalSession();
		try {
			session.update(entity);
		} catch (Exception e) {
			logger.exception(e);
			this.trataException(e);
		}	
	}
	
	public void delete(AbstractEntity entity) throws PersistenceException {
		try {
			Session session = getLocalSession();
			session.delete(entity);
		} catch (Exception e) {
			logger.exception(e);
			this.trataException(e);
		}
	}

	/**
	 * The first failure stops the loop; deletes already issued stay pending in the session until
	 * commit or rollback.
	 */
	public void delete(Collection<AbstractEntity> entities) throws PersistenceException {
		Session session = getLocalSession();
		Iterator entitiesIt = entities.iterator();
		try {
			AbstractEntity entity = null;
			while (entitiesIt.hasNext()) {
				entity = (AbstractEntity) entitiesIt.next();
				session.delete(entity);
			}
		} catch (Exception e) {
			logger.exception(e);
			this.trataException(e);
		}
	}
	
	
	/**
	 * Edits the persistent list in place using equals: with persistent [A, B] and new [B, C], B
	 * matches and is removed from the new list, A is removed, and C is appended, giving [B, C].
	 * The second list is also changed, and removals are gathered first so the persistent list is
	 * not changed while it is iterated.
	 */
	public void mergeLists(List persistentEntitiesList, List transientNewEntitiesList) {
		List<AbstractEntity> bds = persistentEntitiesList;
		List<AbstractEntity> newws = transientNewEntitiesList;
		
		List<AbstractEntity> toBeRemoved = new ArrayList<AbstractEntity>();
		Iterator<? extends AbstractEntity> it = bds.iterator();
		while (it.hasNext()) {
			AbstractEntity entity = it.next();
			if (newws.contains(entity)) {
				newws.remove(entity);
			} else {
				toBeRemoved.add(entity);
			}
		}		
		List<AbstractEntity> toBeAdded = newws;
		
		for (AbstractEntity entityToRemove : toBeRemoved) {
			bds.remove(entityToRemove);
		}
		bds.addAll(toBeAdded);
		return;
	}

	
	/**
	 * A bulk HQL delete by the class's simple name, so no entities are loaded and no cascades run.
	 */
	public void deleteAll(Class clazz) throws PersistenceException {
		executeHQLUpdate("delete from " + clazz.getSimpleName());
	}

	/**
	 * close only closes the session when no transaction is active, so inside a transaction the
	 * statement waits for the commit.
	 */
	private void executeHQLUpdate(String hql) throws PersistenceException {
		Session session = null;
		try {
			session = getSession();
			session.createQuery(hql).executeUpdate();
		} catch(Exception e) {
			logger.exception(e);
			trataException(e);
		} finally {
			close(session);
		}
	}	

	public List listAll(Class clazz) throws PersistenceException {
		Session session = null;
		try {
			session = getSession();
			Criteria criteria = session.createCriteria(clazz);
			return criteria.list();	
		} catch (Exception e){
			logger.exception(e);
			this.trataException(e);
		}

		return null;
	}

	/**
	 * No row offset or limit is set.
	 */
	@SuppressWarnings("unchecked")
	public List executeQuery(String statement, String[] parametersNames, Object[] values, boolean isPaged) {
		return executeQuery(statement, parametersNames, values, null, null, isPaged);
	}	

	/**
	 * Values are paired with names by index, so values needs at least as many entries as names. In
	 * paged mode only the query string and filterMap go on, so start and page take effect only
	 * when not paged.
	 */
	@SuppressWarnings("unchecked")
	public List executeQuery(String statement, String[] parametersNames, Object[] values, Integer start, Integer page, boolean isPaged) {
		Session session = getSession();
		Query query = createQuery(session, statement, start, page);

		if (values == null) {
			values = new Object[] {};
		}
		if (parametersNames == null) {
			parametersNames = new String[] {};
		}
		Map filterMap = new LinkedHashMap();
		for (int i = 0; i < parametersNames.length; i++) {
			if (values[i] instanceof Collection) {
				query.setParameterList(parametersNames[i], (Collection) values[i]);
			} else {
				query.setParameter(parametersNames[i], values[i]);
			}
			filterMap.put(parametersNames[i], values[i]);
		}
		
		return listQuery(query, filterMap, isPaged);
	}
	
	/**
	 * Parameters are bound here, but the count itself comes from an HQLPagedList built from the
	 * query string and the ordered filter map.
	 */
	public Integer countQuery(String statement, String[] parametersNames, Object[] values) {
		Session session = getSession();
		Query query = createQuery(session, statement, null, null);
		HQLPagedList result = null;
		
		if (values == null) {
			values = new Object[] {};
		}
		if (parametersNames == null) {
			parametersNames = new String[] {};
		}
		Map<String, Object> filterMap = new LinkedHashMap<String, Object>();
		for (int i = 0; i < parametersNames.length; i++) {
			if (values[i] instanceof Collection) {
				query.setParameterList(parametersNames[i], (Collection) values[i]);
			} else {
				query.setParameter(parametersNames[i], values[i]);
			}
			filterMap.put(parametersNames[i], values[i]);
		}
		
		result = new HQLPagedList(query.getQueryString(), filterMap, getSessionFactory());
		result.setSessionProvider(this);
		return result.getResultCount();
	}
	
	/**
	 * Paged mode defers execution to an HQLPagedList that gets sessions from this manager;
	 * otherwise the query runs at once.
	 */
	@SuppressWarnings("unchecked")
	private List listQuery(Query query, Map filterMap, boolean isPaged) {
		List result = null;

		if (isPaged) {
			result = new HQLPagedList(query.getQueryString(), filterMap, getSessionFactory());
			((HQLPagedList)result).setSessionProvider(this);
		} else {
			result = query.list();
		}
		return result;
	}
	
	/**
	 * start is the zero-based first row and page the row limit: start 20 with page 10 returns rows
	 * 21 to 30.
	 */
	private Query createQuery(Session session, String statement, Integer start, Integer page) {
		Query query = session.createQuery(statement);
		if (start != null) {
			query.setFirstResult(start);
		}
		if (page != null) {
			query.setMaxResults(page);
		}
		
		return query;
	}
	
	/**
	 * Also closes sessions that close() left open because a transaction was active, then empties
	 * the list and unbinds.
	 */
	public void closeSessions() {
		for (Session session : getOpenSessions()) {
			if (session.isOpen()) {
				session.close();
			}
		}
		getOpenSessions().clear();
		ManagedSessionContext.unbind(getSessionFactory());
	}
	
	/**
	 * Creates the thread's list on first use.
	 */
	private List<Session> getOpenSessions() {  
		if (openSessions.get() == null) {
			openSessions.set(new ArrayList<Session>());
		}
		
		return openSessions.get();
	}

	/**
	 * Loads the entity and its related entities to depth 3.
	 */
	public void initialize(AbstractEntity entidade) {
		this.initializeAndUnproxy(entidade);
	}

	private AbstractEntity initializeAndUnproxy(AbstractEntity entity) {
		return initializeAndUnproxy(entity, 3);
	}
	
	/**
	 * Builds a new list in the same order as the input.
	 */
	@SuppressWarnings("unchecked")
	private List<AbstractEntity> initializeAndUnproxy(List<AbstractEntity> entities) {

		List<AbstractEntity> result = new ArrayList<AbstractEntity>();

		for (AbstractEntity entity : entities) {
			AbstractEntity unproxyEntity = this.initializeAndUnproxy(entity);
			result.add(unproxyEntity);
		}

		return result;
	}

	// Initializes the entity and its related entities up to the given depth, replacing proxies with real instances
	@SuppressWarnings("unchecked")
	private AbstractEntity initializeAndUnproxy(AbstractEntity entity, int profundidade) {
		// With depth 3, the entity is loaded, related entities at depth 2 and theirs at 1; those
		// at 0 are returned untouched, not loaded.
		if (entity == null) {
			return null;
		}
		if (profundidade <= 0) {
			return entity;
		}
		
		Hibernate.initialize(entity);
		try {
			// Properties marked with the Ignore annotation are skipped.
			Map<String, Object> props = Bean.getPropertiesMap(entity, new Class[] {Ignore.class});
			for (String name : props.keySet()) {
				Object value = props.get(name);
				if (value != null && value instanceof AbstractEntity) {
					value = initializeAndUnproxy((AbstractEntity) value, profundidade - 1);
					if (value instanceof HibernateProxy) {
						Class classeReal = ((HibernateProxy) value).getHibernateLazyInitializer().getPersistentClass();
						Bean.setProperty(entity, name, value, classeReal);
					} else {
						Bean.setProperty(entity, name, value, value.getClass());
					}
				}
			}
		} catch (Exception e) {
			throw new SystemException(e);
		}
		// After loading, getImplementation returns the real object behind the proxy.
		if (entity instanceof HibernateProxy) {
			entity = (AbstractEntity) ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
		}
		return entity;
	}
	
	/**
	 * The local session is opened and bound if none is, so only a null entity skips the lock.
	 */
	public void lock(AbstractEntity entity) {
		if (getLocalSession() == null || entity == null) {
			return;
		}
		getLocalSession().lock(entity, LockMode.READ);
	}

}
