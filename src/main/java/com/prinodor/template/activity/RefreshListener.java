package com.prinodor.template.activity;

/**
 * Told by a home tab's list when it has refreshed from the server.
 */
public interface RefreshListener {
	void onRefresh();
}
