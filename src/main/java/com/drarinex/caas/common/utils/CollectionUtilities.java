package com.drarinex.caas.common.utils;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.TreeTraverser;

import java.util.Collection;
import java.util.Collections;

/**
 * Helper functions for working with collections.
 *
 */
public class CollectionUtilities
{

	/**
	 * TreeTraverser.preOrderTraversal and other tree traversal functions from
	 * Google's Guava library implement depth-first traversal of a tree given
	 * the root node and a function which maps each input node to its children.
	 * <p>
	 * This function provides the same service for breadth-first by returning a
	 * list of nodes from a given list of nodes (level 1 of the tree which is
	 * the root node and any siblings) and a function which maps each input node
	 * to a list of children. This is basically the same as applying the
	 * function to all input nodes, concatenating the results to make a new
	 * list, then recursively applying this list to the function and
	 * concatenating all the results together to build a new list.
	 * <p>
	 * Notes
	 * <p>
	 * In order to build a complete list we must continue to call the
	 * getChildren function until no more children are found. The structure
	 * must therefore not contain cycles, otherwise this does not terminate.
	 *
	 * @param sourceList The input collection of nodes which themselves need to
	 *            have all their children traversed.
	 * @param getChildren A function which given a node returns an iterable list
	 *            of the nodes at the next level of the tree
	 * @return An iterable of the source nodes followed by all their
	 *         descendants, level by level
	 */
	public static <T> Iterable<T> findAllBreadthFirst(
			final Iterable<T> sourceList,
			final Function<T, Iterable<T>> getChildren)
	{
		Preconditions.checkNotNull(sourceList);
		Preconditions.checkNotNull(getChildren);

		if( !sourceList.iterator().hasNext() )
		{
			// There is nothing to traverse.
			//
			return Collections.emptyList();
		}

		// Get the child nodes of all nodes at this level in the hierarchy. No
		// set of visited nodes is kept, so the caller has to filter out
		// duplicates reached through a common edge if they desire.
		//
		final FluentIterable<T> allChildren = FluentIterable.from(sourceList)
				.transformAndConcat(getChildren);

		// Traverse into the subsequent level.
		final Iterable<T> childrenAtNextLevel = findAllBreadthFirst(
				allChildren, getChildren);

		// Now return the sourceList + all nodes in the child levels.
		return Iterables.concat(sourceList, childrenAtNextLevel);
	}

	/**
	 * Depth-first counterpart of {@link #findAllBreadthFirst}: each root node
	 * is traversed in pre-order using Guava's TreeTraverser and the results
	 * are concatenated. Null root nodes are skipped. This assumes that the
	 * collection is a DAG and not a graph (no cycles).
	 *
	 * <p>
	 * Notes
	 * <p>
	 * The source list of root nodes must be ordered for this to give a
	 * reasonable result from traversal. If the root nodes themselves also have
	 * order, and that order should be respected by output of this function,
	 * sort them as the desired before calling this function.
	 * <p>
	 * This function is lazy in the same sense that Guava's TreeTraverser is
	 * lazy--it only calls the function to get the children when they are
	 * needed.
	 *
	 * @param rootNodesList The input collection of nodes which themselves need
	 *            to have all their children traversed.
	 * @param getChildren A function which given a node returns an iterable list
	 *            of the nodes at the next level of the tree
	 * @return An iterable of the pre-order traversals of all rootNodesList
	 *         entries, concatenated
	 */
	public static <T> Iterable<T> findAllDepthFirst(
			final Iterable<T> rootNodesList,
			final Function<T, Iterable<T>> getChildren)

	{
		Preconditions.checkNotNull(rootNodesList);
		Preconditions.checkNotNull(getChildren);
		if( !rootNodesList.iterator().hasNext() )
		{
			// There is nothing to traverse.
			//
			return Collections.emptyList();
		}

		final TreeTraverser<T> traverser = new TreeTraverser<T>()
		{
			@Override
			public Iterable<T> children(T root)
			{
				return getChildren.apply(root);
			}
		};

		return FluentIterable.from(rootNodesList).transformAndConcat(
				new Function<T, Iterable<T>>(){

					@Override
					public Iterable<T> apply(T input)
					{
						return null == input ? Collections.<T>emptyList() :
								traverser.preOrderTraversal(input);
					}
				});
	}

	public static boolean isNotNullOrEmpty(Collection<?> collection){
		return null != collection && !collection.isEmpty();
	}

	public static <T extends Object> boolean isNotNullOrEmpty(T[] collection){
		return null != collection && collection.length > 0;
	}
}
