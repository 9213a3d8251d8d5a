package com.drarinex.windows.credential.manager.libs;

/**
 * Base interface for closable/disposable resources.
 */
public interface Closeable<TResource> {
	TResource getResource();
	void close();
}
