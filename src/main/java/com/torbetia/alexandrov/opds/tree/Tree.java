package com.torbetia.alexandrov.opds.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a loaded catalog; children are added by their constructors.
 */
public abstract class Tree
{
	private final ArrayList<Tree> m_subtrees = new ArrayList<>();

	protected Tree(Tree i_parent)
	{
		// A root passes null. A child joins its parent while it is being built, and only at the
		// end of the list.
		if (i_parent != null)
			i_parent.m_subtrees.add(this);
	}

	/** A copy, so callers may load subtrees while iterating. */
	public List<Tree> subtrees()
	{
		return new ArrayList<>(m_subtrees);
	}

	public abstract String getName();
}
