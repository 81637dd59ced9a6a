package com.zoho.wms.servercommon.components.queue;

/**
 * Told of each element added to or taken from a BufferedQueue.
 */
public interface QueueListener
{
	void onAdd();

	void onRemove();
}
