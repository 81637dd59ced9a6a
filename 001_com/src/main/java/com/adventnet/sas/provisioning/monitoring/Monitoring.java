package com.adventnet.sas.provisioning.monitoring;

import com.zoho.sas.ssh.SASSshUtil;

/**
 * Node health read over SSH: disk I/O errors in the kernel log, memory and CPU use in percent.
 */
public class Monitoring {

	public static boolean hasHddError(String ip) throws Exception {
		String count = SASSshUtil.execute(ip, "dmesg 2>/dev/null | grep -ci 'I/O error'; true");
		return !count.isEmpty() && Integer.parseInt(count.trim().split("\\s+")[0]) > 0;
	}

	public static int monitorMemory(String ip) throws Exception {
		return Integer.parseInt(SASSshUtil.execute(ip, "free | awk '/^Mem:/ {printf \"%d\", $3*100/$2}'"));
	}

	public static int monitorCPU(String ip) throws Exception {
		return Integer.parseInt(SASSshUtil.execute(ip, "top -bn1 | awk -F',' '/Cpu/ {for(i=1;i<=NF;i++) if ($i ~ /id/) {split($i,a,\" \"); printf \"%d\", 100-a[1]}}'"));
	}
}
