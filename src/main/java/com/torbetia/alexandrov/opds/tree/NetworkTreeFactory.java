package com.torbetia.alexandrov.opds.tree;

import com.torbetia.alexandrov.opds.item.NetworkItem;
import com.torbetia.alexandrov.opds.item.OPDSBookItem;
import com.torbetia.alexandrov.opds.item.OPDSCatalogItem;

public class NetworkTreeFactory
{
	/** Adds a subtree for i_item under i_parent: a CatalogTree or a NetworkBookTree; null for other items. */
	public static Tree createNetworkTree(CatalogTree i_parent, NetworkItem i_item)
	{
		// Catalogs are checked first. Any item that is neither a catalog nor a book gets no node.
		if (i_item instanceof OPDSCatalogItem)
			return new CatalogTree(i_parent, (OPDSCatalogItem) i_item);
		if (i_item instanceof OPDSBookItem)
			return new NetworkBookTree(i_parent, i_item);
		// i_parent's subtrees stay unchanged, so callers must allow a null result.
		return null;
	}
}
