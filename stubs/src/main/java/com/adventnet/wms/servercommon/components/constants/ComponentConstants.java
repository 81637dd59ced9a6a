/*
 * Stand-in for the server framework's component error codes (com.adventnet.wms.servercommon.components.constants).
 */
package com.adventnet.wms.servercommon.components.constants;

public class ComponentConstants
{
	public enum ThreadMonitor
	{
		UNCAUGHT_ERROR(1);

		private final int errorCode;

		ThreadMonitor(int errorCode)
		{
			this.errorCode = errorCode;
		}

		public static int getModuleCode()
		{
			return 1;
		}

		public int getErrorCode()
		{
			return errorCode;
		}
	}
}
