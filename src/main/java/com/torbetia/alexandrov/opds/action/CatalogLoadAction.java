package com.torbetia.alexandrov.opds.action;

import android.content.Context;
import android.util.Log;

import com.torbetia.alexandrov.opds.item.NetworkItem;
import com.torbetia.alexandrov.opds.network.context.NetworkContext;
import com.torbetia.alexandrov.opds.network.urlInfo.UrlInfo;
import com.torbetia.alexandrov.opds.tree.CatalogTree;
import com.torbetia.alexandrov.opds.tree.NetworkTreeFactory;
import com.torbetia.alexandrov.opds.tree.Tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads catalog trees synchronously over the network context.
 */
public class CatalogLoadAction
{
	private static final String TAG = "CatalogLoadAction";

	private final NetworkContext m_networkContext;

	/** The context is part of the callers' signature; loading needs none. */
	public CatalogLoadAction(Context i_context, NetworkContext i_networkContext)
	{
		m_networkContext = i_networkContext;
	}

	/**
	 * Loads i_tree (unless already loaded), then its subcatalogs i_depth levels down: 0 loads only
	 * i_tree, a negative depth loads everything below it. Failures are logged; a catalog url met
	 * twice in one run is not descended into again.
	 */
	public void run(CatalogTree i_tree, int i_depth)
	{
		final Set<String> visited = new HashSet<>();
		// The root is marked first, so a subcatalog that links back to it is not loaded again.
		visited.add(i_tree.Item.getUrl(UrlInfo.Type.Catalog));
		run(i_tree, i_depth, visited);
	}

	private void run(CatalogTree i_tree, int i_depth, Set<String> io_visited)
	{
		if (!i_tree.isLoaded())
		{
			// Marked as loaded before fetching, so a failed load is not retried by later runs.
			i_tree.setLoaded();
			final ArrayList<NetworkItem> children = new ArrayList<>();
			try
			{
				// Children read before an exception are still added below.
				i_tree.Item.loadChildren(m_networkContext, children);
			}
			catch (Exception e)
			{
				Log.w(TAG, "Catalog not (fully) loaded: " + i_tree.Item.getUrl(UrlInfo.Type.Catalog), e);
			}
			for (NetworkItem child : children)
				NetworkTreeFactory.createNetworkTree(i_tree, child);
		}
		// Depth goes down by one per level. A negative start never reaches 0, so then only the
		// visited set bounds the walk.
		if (i_depth == 0)
			return;
		for (Tree subtree : i_tree.subtrees())
			if (subtree instanceof CatalogTree)
			{
				final CatalogTree catalog = (CatalogTree) subtree;
				// add is false for a url already met in this run.
				if (io_visited.add(catalog.Item.getUrl(UrlInfo.Type.Catalog)))
					run(catalog, i_depth - 1, io_visited);
			}
	}
}
