package com.drarinex.caas.common.functional;

/**
 * A series of default implementations of common function definitions
 *
 */
public class Functions {


	public static <T> FuncNoArg<T[]> funcNoArgMany(final T... values) {
		return new FuncNoArg<T[]>() {
			@Override
			public T[] exec() {
				return values;
			}
		};
	}
}
