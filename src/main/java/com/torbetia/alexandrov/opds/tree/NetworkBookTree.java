/*
 * A catalog tree's leaf for one book; constructing it adds it to the parent's subtrees.
 */
package com.torbetia.alexandrov.opds.tree;

import com.torbetia.alexandrov.opds.item.NetworkItem;

/**
 * A book leaf.
 */
public class NetworkBookTree extends Tree
{
	public final NetworkItem Book;

	NetworkBookTree(Tree i_parent, NetworkItem i_book)
	{
		super(i_parent);
		Book = i_book;
	}

	@Override
	public String getName()
	{
		return Book.Title.toString();
	}
}
