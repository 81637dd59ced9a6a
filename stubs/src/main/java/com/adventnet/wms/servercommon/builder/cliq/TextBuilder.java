/*
 * Stand-in for the server framework's chat message text part (com.adventnet.wms.servercommon.builder.cliq).
 */
package com.adventnet.wms.servercommon.builder.cliq;

public class TextBuilder
{
	private String text;

	public void setText(String text)
	{
		this.text = text;
	}

	String getText()
	{
		return text;
	}
}
