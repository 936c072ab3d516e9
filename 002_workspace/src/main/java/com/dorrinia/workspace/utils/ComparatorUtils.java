/*
 * Builds Comparators that sort beans by a named property, using BeanComparator to read the
 * property and wrapping the value comparison for nulls, locale collation and reverse order.
 * twoLevelComparator chains two such comparators into a primary key and a tie-breaking key.
 */
package com.dorrinia.workspace.utils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.collections.comparators.TransformingComparator;

/**
 * Class providing construction of special comparators. 
 */

public class ComparatorUtils 
{	
	public static Comparator createLocalizedStringComparator(String property, int order, String locale)
	{
		return createLocalizedStringComparator(property, null, order, locale);
	}

	public static Comparator createLocalizedStringComparator(String property, Transformer propertyTransformer, int order, String locale)
	{		
		// The Collator compares strings by the rules of the given locale, so accented letters sort
		// by language rather than by char code.
		Collator collator = Collator.getInstance(new Locale(locale));
		Comparator comparator = collator;

		if (propertyTransformer != null) {
			// The transformer is applied to each property value before the collator compares it.
			comparator = new TransformingComparator(propertyTransformer, collator);
		}

		// Order 0 is ascending and puts null values last, since NullComparator by default counts
		// null as high; any other order reverses the whole comparison, so nulls then come first.
		if (order == 0) {
			return new BeanComparator(property, new NullComparator(comparator));
		} else {
			return new BeanComparator(property, new ReverseComparator(new NullComparator(comparator)));
		}		
	}

	public static Comparator createPropertyComparator(String property, int order, Comparator comparator) {

		if (order == 0) {
			return new BeanComparator(property, comparator);
		}
		
		return new BeanComparator(property, new ReverseComparator(comparator));
	}

	public static Comparator createPropertyComparator(String property, int order) {
		// With no value comparator given, NullComparator compares non-null values by their natural
		// order, so the property values must be Comparable.
		return createPropertyComparator(property, order, new NullComparator());
	}			

	public static Comparator twoLevelComparator(final Comparator comp1, final Comparator comp2) {
		return new Comparator() {

			public int compare(Object obj1, Object obj2) {
				// comp2 is asked only on a tie, e.g. sorting by last name and then by first name.
				int result = comp1.compare(obj1, obj2);

				if (result != 0) {
					return result;
				}

				return comp2.compare(obj1,obj2);
			}
		};
	}
}
