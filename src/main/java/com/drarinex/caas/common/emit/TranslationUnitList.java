/*
 * ArrayList of TranslationUnit with summary queries: how many units have ASTs, how many do not,
 * and the set of distinct languages. Each query walks the whole list on every call, and nothing is
 * cached.
 */
package com.drarinex.caas.common.emit;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Set;

public class TranslationUnitList extends ArrayList<TranslationUnit> {

	private static final long serialVersionUID = 4215008977673231115L;

	protected TranslationUnitList() {
	}

	public TranslationUnitList(TranslationUnit... tus) {
		super(tus.length);
		for (TranslationUnit tu : tus) {
			this.add(tu);
		}
	}

	public TranslationUnitList(Iterable<TranslationUnit> iterable) {
		super();
		// A null iterable gives an empty list instead of an exception.
		if (null != iterable) {
			Iterables.addAll(this, iterable);
		}
	}

	public int getSuccessfulTranslationUnits() {
		return FluentIterable.from(this).filter(hasAst(true)).size();
	}

	public int getFailedTranslationUnits() {
		return FluentIterable.from(this).filter(hasAst(false)).size();
	}

	private Predicate<? super TranslationUnit> hasAst(final boolean hasAst) {
		return new Predicate<TranslationUnit>() {
			@Override
			public boolean apply(TranslationUnit tu) {
				// A null entry matches neither predicate, so it is counted as neither successful
				// nor failed.
				return (tu != null) && (tu.isHasASTs() == hasAst);
			}
		};
	}

	public Set<String> getUniqueLanguages() {
		return Sets.newHashSet(FluentIterable.from(this).transform(getLanguage()));
	}

	private Function<TranslationUnit, String> getLanguage() {
		return new Function<TranslationUnit, String>() {
			@Override
			public String apply(TranslationUnit input) {
				// A unit with a null language adds null to the resulting HashSet.
				return input.getLanguage();
			}
		};
	}
}
