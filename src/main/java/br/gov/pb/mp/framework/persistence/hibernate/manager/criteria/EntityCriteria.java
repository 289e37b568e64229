package br.gov.pb.mp.framework.persistence.hibernate.manager.criteria;

import br.gov.pb.mp.framework.persistence.entities.AbstractEntity;
import br.gov.pb.mp.framework.persistence.hibernate.manager.annotation.Ignore;
import br.gov.pb.mp.framework.persistence.util.FilterConfig;
import br.gov.pb.mp.framework.persistence.util.SearchMode;
import br.gov.pb.mp.framework.util.exception.SystemException;
import br.gov.pb.mp.framework.util.reflection.Bean;
import br.gov.pb.mp.framework.util.reflection.ReflectionException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Classe utilitária para construir um {@link Criteria} baseado
 * nos dados relevantes de uma {@link AbstractEntity}.
 */
public class EntityCriteria {

	/**
	 * Preenche o {@link Criteria} com as propriedades relevantes de uma 
	 * {@link AbstractEntity}, desconsiderando métodos do tipo Set, List, Map
	 * de AbstractEntity.
	 * 	 
	 * @param entity					Entidade utilizada para preencher o {@link Criteria}
	 * @param criteria					{@link Criteria} que será preenchido
	 * @param enableOrderBy				Habilita ou não a ordenação explícita dos resultados pela {@link FilterConfig}
	 * @return
	 * @throws ReflectionException
	 */
	public static Criteria fillCriteriaWithFields(AbstractEntity entity, Criteria criteria, boolean enableOrderBy) throws ReflectionException{
		// The root call starts with an empty path and a new counter. Every nested level shares
		// this one counter, so the numbers in its aliases never repeat within one build.
		return fillCriteriaWithFields(entity, criteria, "", new SubCriteriaCount(), enableOrderBy);
	}

	/**
	 * Preenche o {@link Criteria} com as propriedades relevantes de uma 
	 * {@link AbstractEntity}, desconsiderando métodos do tipo Set, List, Map
	 * de AbstractEntity.
	 * 
	 * @param entity					Entidade utilizada para preencher o {@link Criteria}
	 * @param criteria					{@link Criteria} que será preenchido
	 * @param alias						Alias do nível de profundidade da entidade que está sendo tratada
	 * @param subCriteriaCount			Mapeamento de quais subcriteria tiveram alias gerados 
	 * @param enableOrderBy				Habilita ou não a ordenação explícita dos resultados pela {@link FilterConfig}
	 * 	 
	 * @return
	 * @throws ReflectionException
	 */
	public static Criteria fillCriteriaWithFields(AbstractEntity entity, Criteria criteria, String alias,
			SubCriteriaCount subCriteriaCount, boolean enableOrderBy) throws ReflectionException{
		
		@SuppressWarnings("unchecked")
		Map<String, Object> map = Bean.getPropertiesMap(entity, new Class[] {Ignore.class});
		
		// A null limit leaves the criteria's current limit as it is.
		Integer maxResults = entity.config().getMaxResults();
		if (maxResults != null) {
			criteria.setMaxResults(maxResults);
		}
		
		// Config restrictions are added as given, before any restriction derived from property
		// values. All of them are ANDed.
		addRestrictions(entity, criteria);

		for (String propName: map.keySet()) {
			
			Object propValue = map.get(propName);
			Method method = Bean.getMethodByName(entity.getClass(), Bean.getMethodGetterName(propName));
			
			// A property without a matching getter stops the whole build.
			if (method == null)
				throw new SystemException("M\u00e9todo getter n\u00e3o encontrado para propriedade: " + propName +
						" da classe: " + entity.getClass().getSimpleName());
			
			boolean ignore = method.getAnnotation(Ignore.class) != null;
			if (ignore || entity.config().isIgnored(propName) || (propValue == null) || (propName.equals("class"))) {
				// Ignora a propriedade para não incluir nas restrições da consulta:
				// está marcada com @Ignore, configurada como ignorada, nula ou é "class"
				continue;
			}
			
			String subpropertyName;
			
			if (Bean.isPrimitivo(propValue.getClass())){
				// Métodos que retornam tipos "primitivos" não geram subCriteria,
				// apenas filtram pela própria entidade
				
				SearchMode searchMode = entity.config().getLikeProperty(propName);
				
				subpropertyName = propName;
				// Each space becomes a wildcard, so "joao da silva" becomes "%joao%da%silva%". The
				// words must then appear in this order, with anything between them.
				String likeString = "%"+propValue.toString().replace(" ", "%")+"%";
				
				String nomeColuna = getNomeColuna(entity.entityClass(), subpropertyName);
				// The suffix is "" when the entity class declares the field, "1_" when one
				// superclass up declares it, and "2_" when two levels up do.
				String aliasSufixo = getAliasSufixo(entity.entityClass(), subpropertyName, 0);
				// With a criteria alias "x" and suffix "1_", the column is written as
				// "x_1_.coluna".
				String aliasInicio = subCriteriaCount.getAlias(criteria, alias);

				if (searchMode != null && searchMode.isIgnoreCase()) {

					nomeColuna = getNomeColuna(
							entity.getClass(), subpropertyName);

					criteria.add(translate(aliasInicio, aliasSufixo, nomeColuna, likeString, true));

				} else if (searchMode != null && !searchMode.isIgnoreCase()) {

					nomeColuna = getNomeColuna(
							entity.getClass(), subpropertyName);
					
					criteria.add(translate(aliasInicio, aliasSufixo, nomeColuna, likeString, false));

				} else {
					// Forçando igualdade na propriedade, pois searchMode é igual a null
					// Se for tipo string, aplica o ilike para ignorar maiúsculas/minúsculas na propriedade em questão
					if (propValue instanceof String) {

						nomeColuna = getNomeColuna(
								entity.getClass(), subpropertyName);

						// Case-insensitive equality with no wildcards. Unlike the search modes
						// above, accents still count here.
						criteria.add(Restrictions.ilike(subpropertyName, propValue.toString(), MatchMode.EXACT));
					} else {
						criteria.add(Restrictions.eq(subpropertyName, propValue));
					}
				}
			} else {
				/*
				 * Propriedades que são entidades representam relacionamentos
				 * ManyToOne ou OneToOne e são filtradas por uma subCriteria
				 */
				Class propClass = propValue.getClass();
				// A value that is neither an entity nor a collection adds no filter.
				if (AbstractEntity.class.isAssignableFrom(propClass)){
					AbstractEntity subEntity = (AbstractEntity) propValue;
					String subEntityName = propName;
					// applyForEntity returns this same criteria, so later properties keep
					// filtering at this level.
					criteria = applyForEntity(alias, criteria, subEntity, subEntityName, subCriteriaCount, enableOrderBy);
				} else if (Collection.class.isAssignableFrom(propClass)){
					// Coleções não são incluídas nos filtros da consulta
				}
			}
		}
		
		// Nested calls receive the same flag, so each subcriteria adds its own configured
		// ordering.
		if (enableOrderBy)
			addOrderBy(entity, criteria);

		return criteria;
	}

	/**
	 * Adiciona as restrições ao criteria
	 * 
	 * @param entity
	 * @param criteria
	 */
	private static void addRestrictions(AbstractEntity entity, Criteria criteria) {

		List<Criterion> restrictions = entity.config().getRestrictions();
		
		if (restrictions != null) {
			for (Criterion criterion : restrictions) {
				criteria.add(criterion);
			}
		}
		
	}
	
	/**
	 * Adiciona a ordenação explícita dos campos desejados pela configuração da entidade
	 * 
	 * @param entity
	 * @param criteria
	 */
	private static void addOrderBy(AbstractEntity entity, Criteria criteria) {
		// A null map throws. Sort precedence follows the map's iteration order.
		Map<String, FilterConfig.Ordem> ordens = entity.config().getOrderBy();
		for (String nome : ordens.keySet()) {
			FilterConfig.Ordem ordem = ordens.get(nome);
			if (ordem == FilterConfig.Ordem.asc) {
				criteria.addOrder(Order.asc(nome));
			} else {
				// Any value other than asc sorts descending. The assert checks this only when
				// assertions are enabled.
				assert(ordem == FilterConfig.Ordem.desc);
				criteria.addOrder(Order.desc(nome));
			}
		}
	}
	
	/**
	 * Monta uma restrição SQL que compara a coluna com o parâmetro ignorando acentos
	 * 
	 * @param aliasInicio
	 * @param aliasSufixo
	 * @param nomeColuna
	 * @param parametro
	 * @param ignoreCase
	 * @return
	 */
	private static Criterion translate(String aliasInicio, String aliasSufixo, String nomeColuna, String parametro, boolean ignoreCase){
		// The fragment uses ILIKE and TRANSLATE, so the database must accept both.
		String likeClause = ignoreCase ? "ILIKE" : "LIKE";
		
		// NFD splits each accented letter into its base letter plus a combining mark. Dropping
		// non-ASCII then removes the marks, e.g. "São João" becomes "Sao Joao". Any other
		// non-ASCII character is removed completely.
		parametro = Normalizer.normalize(parametro, Normalizer.Form.NFD).
									replaceAll("[^\\p{ASCII}]", "");
		
		// TRANSLATE swaps each character of the first list for the one at the same position in the
		// second, so the column is compared without accents too. The alias and column name are
		// spliced into the SQL text.
		String sql = "TRANSLATE("+aliasInicio+aliasSufixo + "." + nomeColuna +",'"+
		"\u00c0\u00c1\u00e1\u00e0\u00c9\u00c8\u00e9\u00e8\u00cd\u00ed\u00d3\u00f3\u00d2\u00f2\u00da\u00fa\u00c3\u00e3\u00c2\u00e2\u00d5\u00f5\u00ca\u00ea\u00c7\u00e7\u00d4\u00f4','"
		+"AAaaEEeeIiOoOoUuAaAaOoEeCcOo') " +likeClause+ "  ?";
		// O parâmetro é vinculado e não concatenado ao SQL
		return Restrictions.sqlRestriction(sql, parametro, Hibernate.STRING);
	}
	
	/**
	 * Retorna o sufixo do alias conforme o nível da hierarquia de classes
	 * em que o atributo foi declarado
	 * 
	 * @param clazz
	 * @param propertyName
	 * @param nivel
	 * @return
	 */
	private static String getAliasSufixo(Class clazz, String propertyName, int nivel) {

		// Walks up the superclass chain and returns null if no class declares the field.
		try {
			if (clazz == null) {
				return null;
			}

			try {
				// - O field existe na classe
				clazz.getDeclaredField(propertyName);
				return nivel == 0 ? "" : nivel + "_";

			} catch (Exception e) {
				/*
				 * O field não existe na classe passada. Vamos pesquisar na super
				 * classe
				 */
				return getAliasSufixo(clazz.getSuperclass(), propertyName,
						nivel + 1);
			}
		} catch (Exception e) {
			throw new SystemException(e);
		}
	}


	/**
	 * Retorna o valor da {@link Column#name()} de um atributo 
	 * 
	 * @param clazz
	 * @param propertyName
	 * @return
	 */
	private static String getNomeColuna(Class clazz, String propertyName) {

		try {
			if (clazz == null) {
				return null;
			}

			// A field without @Column throws here and is treated as not found, so the search
			// carries on in the superclass.
			try {
				// - O field existe na classe
				Field field = clazz.getDeclaredField(propertyName);
				Column column = field.getAnnotation(Column.class);
				return column.name();

			} catch (Exception e) {
				/*
				 * O field não existe na classe passada. Vamos pesquisar na super
				 * classe
				 */
				return getNomeColuna(clazz.getSuperclass(), propertyName);

			}
		} catch (Exception e) {
			throw new SystemException(e);
		}
	}
	
	/**
	 * Retorna a expressão SQL que remove os acentos do texto passado
	 * 
	 * @param texto
	 * @return
	 */
	private static String funcaoSemAcentos(String texto){
		return "TRANSLATE("+texto+",'"+
		"\u00c0\u00c1\u00e1\u00e0\u00c9\u00c8\u00e9\u00e8\u00cd\u00ed\u00d3\u00f3\u00d2\u00f2\u00da\u00fa\u00c3\u00e3\u00c2\u00e2\u00d5\u00f5\u00ca\u00ea\u00c7\u00e7\u00d4\u00f4','"
		+"AAaaEEeeIiOoOoUuAaAaOoEeCcOo')";
	}
	
	/**
	 * Aplica um filtro para uma relação de Many-to-One ou One-to-One entre Entidades
	 * 
	 * @param alias
	 * @param criteria
	 * @param subEntity
	 * @param subEntityName
	 * @param subCriteriaCount
	 * @param enableOrderBy
	 * @return
	 * @throws ReflectionException 
	 */
	private static Criteria applyForEntity(String alias, Criteria criteria, AbstractEntity subEntity, String subEntityName,
											SubCriteriaCount subCriteriaCount, boolean enableOrderBy) throws ReflectionException {
		
		// An id of 0 counts as unset and is cleared first, so it never becomes an id = 0 filter
		// and the null-properties check sees it as null.
		boolean idZero 				= (subEntity != null) && (subEntity.getId() != null) && (subEntity.getId() == 0);
		if (idZero)
			Bean.setProperty(subEntity, "id", null, Long.class);
		
		boolean hasOnlyNullProperties = Bean.hasOnlyNullProperties(subEntity);
		boolean filterNotNull 		= subEntity.config().isNotNull() && (hasOnlyNullProperties);
		boolean configNull 			= !subEntity.hasConfig() || subEntity.config().isEmpty(); 
		
		// Without set properties, a not-null request or any config, no join is created, so a null
		// association does not exclude rows.
		if (hasOnlyNullProperties && !filterNotNull && configNull)
			return criteria;
		
		// Creating the subcriteria joins the association, an inner join by default. Even with no
		// property filters, this keeps only rows where the association exists.
		Criteria subCriteria = criteria.createCriteria(subEntityName);
		// The returned value is not used. The call records an alias for the parent path under the
		// current count before the counter advances.
		subCriteriaCount.getAlias(criteria, alias);
		subCriteriaCount.increment();
		
		// The child path is the parent path plus the property and a dot: "" becomes "endereco.",
		// then "endereco.cidade.". Filters attach to the subcriteria in place.
		subCriteria = fillCriteriaWithFields(subEntity, subCriteria, alias+subEntityName+".", subCriteriaCount, enableOrderBy);
		
		return criteria;
	}

	
	/**
	 * Adiciona um array de Criterion ao criteria
	 * 
	 * @param criteria
	 * @param criterions
	 * @return
	 */
	public static Criteria addCriterion(Criteria criteria, Criterion[] criterions) {
		// A null array throws. An empty array adds nothing.
		for (Criterion criterion : criterions) {
			criteria.add(criterion);
		}
		return criteria;
	}

}
