/*
 * Declares one callback that receives a Hibernate Criteria and returns a Criteria.
 */
package br.gov.pb.mp.framework.persistence.hibernate.manager.criteria;

import org.hibernate.Criteria;

public interface CriteriaListener {
	
	public Criteria initializeCriteria(Criteria criteria);

}
