package br.gov.pb.mp.framework.persistence.hibernate.manager.paging;

import br.gov.pb.mp.framework.persistence.paging.AbstractPagedList;

import java.util.ArrayList;

/**
 * Implementação de uma lista paginada baseada em elementos em memória.
 *
 */
public class ArrayPagedList extends AbstractPagedList {

	private static final long serialVersionUID = -3868461669235488957L;

	/**
	 * The caller fills the elements. The total is the in-memory size, with no query behind it.
	 */
	public ArrayPagedList() {
		super();
		elements = new ArrayList();
	}

	@Override
	protected void loadCollection() {
		//Não faz nada pois os elementos já estão carregados na listagem
		
	}

	@Override
	protected void loadResultCount() {
		resultCount = elements.size();
	}

}
