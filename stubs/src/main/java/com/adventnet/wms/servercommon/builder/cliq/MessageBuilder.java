/*
 * Stand-in for the server framework's chat message builder (com.adventnet.wms.servercommon.builder.cliq):
 * keeps titled text parts in order.
 */
package com.adventnet.wms.servercommon.builder.cliq;

public class MessageBuilder
{
	private final StringBuilder message = new StringBuilder();

	/** The text is copied now, so the same TextBuilder can be reused for the next part. */
	public void add(String title, TextBuilder text)
	{
		message.append(title).append('\n').append(text.getText()).append('\n');
	}

	@Override
	public String toString()
	{
		return message.toString();
	}
}
