package com.torbetia.alexandrov.opds.tree;

import android.content.Context;

import com.torbetia.alexandrov.opds.OPDSCustomNetworkLink;
import com.torbetia.alexandrov.opds.item.OPDSCatalogItem;

/**
 * A catalog node; its subtrees exist once CatalogLoadAction has loaded it.
 */
public class CatalogTree extends Tree
{
	public final OPDSCustomNetworkLink Link;
	public final OPDSCatalogItem Item;
	/**
	 * Set by setLoaded and never cleared.
	 */
	private boolean m_loaded;

	/** A root for i_link. The context is part of the callers' signature; loading needs none. */
	public CatalogTree(Context i_context, OPDSCustomNetworkLink i_link, OPDSCatalogItem i_item)
	{
		// A root has no parent, so it is added to no subtree list.
		super(null);
		Link = i_link;
		Item = i_item;
	}

	CatalogTree(CatalogTree i_parent, OPDSCatalogItem i_item)
	{
		super(i_parent);
		// Every subcatalog shares the root's link, however deep it is.
		Link = i_parent.Link;
		Item = i_item;
	}

	@Override
	public String getName()
	{
		return Item.Title.toString();
	}

	/** True once a load was tried, even a failed one, so a catalog is fetched once per tree. */
	public boolean isLoaded()
	{
		return m_loaded;
	}

	public void setLoaded()
	{
		m_loaded = true;
	}
}
