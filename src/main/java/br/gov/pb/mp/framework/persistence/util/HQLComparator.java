/*
 * Sorts parameter names by where each first appears as :name in the given HQL.
 */
package br.gov.pb.mp.framework.persistence.util;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HQLComparator implements Comparator<String> {
	private String hql;
	
	public HQLComparator(String hql) {
		this.hql = hql;
	}
	
	// Orders named parameters by where they appear in the HQL.
	public int compare(String str1, String str2) {
		Pattern padraoStr1 = Pattern.compile(":" + str1 + "[^_a-zA-Z0-9]");
		Pattern padraoStr2 = Pattern.compile(":" + str2 + "[^_a-zA-Z0-9]");
		// The appended space lets a parameter that ends the HQL still match the required following
		// non-identifier character, which keeps :id from matching inside :idade.
		Matcher mStr1 = padraoStr1.matcher(hql + " ");
		Matcher mStr2 = padraoStr2.matcher(hql + " ");
		mStr1.find();
		mStr2.find();
		
		if (mStr1.start() < mStr2.start()) {
			return -1;
		} else {
			return 1;
		}
	}
}
