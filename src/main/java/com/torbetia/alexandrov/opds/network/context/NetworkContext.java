package com.torbetia.alexandrov.opds.network.context;

import com.torbetia.alexandrov.opds.network.NetworkManager;

import java.io.IOException;

/**
 * Who performs OPDS requests; gives the requests their User-Agent.
 */
public abstract class NetworkContext
{
	public abstract String getUserAgent();

	/**
	 * Passes this context to the shared NetworkManager, which takes the request's User-Agent from
	 * it.
	 */
	public void perform(String i_url, NetworkManager.IResponseHandler i_handler) throws IOException
	{
		NetworkManager.getInstance().perform(this, i_url, i_handler);
	}
}
