package br.gov.pb.mp.framework.persistence.hibernate.manager.criteria;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Criteria;

class SubCriteriaCount {

	private Integer count = 0;
	
	private Map<String, String> mapa = new HashMap<String, String>();
	
	/**
	 * Obtém o alias correspondente a um caminho na árvore de criterias
	 * e, caso não exista, gera o alias.
	 * 
	 * @param criteria
	 * @param path
	 * @return
	 */
	public String getAlias(Criteria criteria, String path) {
		
		// A criteria that has its own alias always uses that alias plus "_", whatever the path or
		// count.
		if (criteria.getAlias() != null) {
			return criteria.getAlias() + "_"; 
		}
		
		if (mapa.containsKey(path)) {
			return mapa.get(path); 
		} else {
			String valor = getAliasLimitado(path);
			// The first request for a path fixes its alias. Path "endereco.cidade." at count 2
			// gives "cidade2_".
			mapa.put(path, valor + getCount() + "_");
			return mapa.get(path); 
		}
		
	}
	
	/**
	 * Inicializa o alias a partir do último trecho do caminho, limitando-o a 10 caracteres.
	 * 
	 * @param alias
	 * @return
	 */
	private static String getAliasLimitado(String alias) {

		if (alias.indexOf('.') != -1) {
			alias = alias.substring(0, alias.length() - 1);
		}

		int indexPonto = alias.lastIndexOf('.');
		if (indexPonto != -1) {
			alias = alias.substring(indexPonto + 1, alias.length());
		}

		alias = alias.replaceAll("\\.", "");

		// "localizacao" is cut to "localizaca".
		if (alias.length() > 10) {
			alias = alias.substring(0, 10);
		}
		
		return alias;
	}
	
	
	/**
	 * Incrementa a contagem dos subCriterias de uma entity
	 */
	public void increment(){
		count++;
	}
	
	/**
	 * @return the count
	 */
	public Integer getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(Integer count) {
		this.count = count;
	}
}
