/*
 * Stand-in for the server framework's thread alert poster (com.adventnet.wms.servercommon.components.threadinfo),
 * which posts to a chat channel: here the message goes to the log.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.servercommon.builder.cliq.MessageBuilder;

import java.util.logging.Logger;

public class ThreadMessageBuilder
{
	private static final Logger LOGGER = Logger.getLogger(ThreadMessageBuilder.class.getName());

	public static MessageBuilder getMessageBuilder()
	{
		return new MessageBuilder();
	}

	public static void postException(MessageBuilder message)
	{
		LOGGER.severe(message.toString());
	}
}
