package com.dorrinia.workspace.api.admin;

/**
 * Constants used to build search queries.
 */
public class SearchQuery {

	/**
	 * List ordering.
	 * Ascending ordering.
	 */
	public static final int DIRECTION_ASC = 0;

	/**
	 * List ordering.
	 * Descending ordering.
	 */
	public static final int DIRECTION_DESC = 1;

	/**
	 * Comparator types.
	 * =
	 */
	public static final int COMPARATOR_EQ = 0;

	/**
	 * Comparator types.
	 * !=
	 */
	public static final int COMPARATOR_NOT_EQ = 1;

	/**
	 * Comparator types.
	 * <
	 */
	public static final int COMPARATOR_LESS_THAN = 2;

	/**
	 * Comparator types.
	 * >
	 */
	public static final int COMPARATOR_GREATER_THAN = 3;

	/**
	 * Comparator types.
	 * <=
	 */
	public static final int COMPARATOR_LESS_EQ = 4;

	/**
	 * Comparator types.
	 * >=
	 */
	public static final int COMPARATOR_GREATER_EQ = 5;

	/**
	 * Comparator types.
	 * Sort of like equals, with pattern matching for strings.
	 */
	public static final int COMPARATOR_LIKE = 6;

	/**
	 * Logical operator.
	 * OR
	 */
	public static final int COMBINING_OR = 0;

	/**
	 * Logical operator.
	 * AND
	 */
	public static final int COMBINING_AND = 1;
}
