/*
 * Holds usernames and passwords for the fos, root, app, ro and repl Redis users, with each
 * password kept in up to four fields: base, kek, sec and sec-kek. Every password getter first
 * tries the matching kek or sec-kek value through decryptKek, and only when that yields null falls
 * back to the base or sec value passed through Configuration.checkAndDecrypt. Usernames are
 * returned exactly as stored, while passwords are decrypted again on every get call.
 */
package com.zoho.sas.cache.redis;

import com.adventnet.sas.provisioning.Configuration;
import com.zoho.sas.container.DbSecret;

import java.util.Objects;
import java.util.logging.Logger;

public class RedisCredential {

	/**
	 * Used only to warn when a kek value fails to decrypt.
	 */
	private static final Logger LOGGER = Logger.getLogger(RedisCredential.class.getName());


	private String fosUsername;
	private String fosPassword;
	private String rootUsername;
	private String rootPassword;
	private String appUsername;
	private String appPassword;
	private String roUserName;
	private String roPassword;
	private String replUsername;
	private String replPassword;

	/**
	 * Preferred sources for the five primary passwords; no setters exist for them, so only the
	 * constructor sets them.
	 */
	private String kekFosPassword;
	private String kekRootPassword;
	private String kekAppPassword;
	private String kekRoPassword;
	private String kekReplPassword;

	/**
	 * Second set of passwords, read through the getSec*Password methods with the same fallback as
	 * the primary ones.
	 */
	private String secFosPassword;
	private String secRootPassword;
	private String secAppPassword;
	private String secRoPassword;
	private String secReplPassword;

	/**
	 * Preferred sources for the sec passwords, also set only through the constructor.
	 */
	private String secKekFosPassword;
	private String secKekRootPassword;
	private String secKekAppPassword;
	private String secKekRoPassword;
	private String secKekReplPassword;

	/**
	 * Stores all 25 values as given, without null checks, so any of them may be null.
	 */
	public RedisCredential(String fosUsername, String fosPassword, String rootUsername, String rootPassword, String appUsername, String appPassword, String roUserName, String roPassword, String replUsername, String replPassword, String kekFosPassword, String kekRootPassword, String kekAppPassword, String kekRoPassword, String kekReplPassword, String secFosPassword, String secRootPassword, String secAppPassword, String secRoPassword, String secReplPassword, String secKekFosPassword, String secKekRootPassword, String secKekAppPassword, String secKekRoPassword, String secKekReplPassword)
	{
		this.fosUsername = fosUsername;
		this.fosPassword = fosPassword;
		this.rootUsername = rootUsername;
		this.rootPassword = rootPassword;
		this.appUsername = appUsername;
		this.appPassword = appPassword;
		this.roUserName = roUserName;
		this.roPassword = roPassword;
		this.replUsername = replUsername;
		this.replPassword = replPassword;

		this.kekFosPassword = kekFosPassword;
		this.kekRootPassword = kekRootPassword;
		this.kekAppPassword = kekAppPassword;
		this.kekRoPassword = kekRoPassword;
		this.kekReplPassword = kekReplPassword;

		this.secKekFosPassword= secKekFosPassword;
		this.secKekRootPassword= secKekRootPassword;
		this.secKekAppPassword= secKekAppPassword;
		this.secKekRoPassword= secKekRoPassword;
		this.secKekReplPassword= secKekReplPassword;

		this.secFosPassword= secFosPassword;
		this.secRootPassword= secRootPassword;
		this.secAppPassword= secAppPassword;
		this.secRoPassword= secRoPassword;
		this.secReplPassword= secReplPassword;
	}

	public String getFosUsername()
	{
		return fosUsername;
	}

	public void setFosUsername(String fosUsername)
	{
		this.fosUsername = fosUsername;
	}

	/**
	 * Example: with kekFosPassword null or ce.encryption off, decryptKek returns null, so
	 * fosPassword is used; a null fosPassword is returned as null without reaching
	 * checkAndDecrypt, so when both fields are null the getter returns null.
	 */
	public String getFosPassword() throws Exception
	{
		String pwd = decryptKek(kekFosPassword);
		if(Objects.isNull(pwd))
		{
			pwd = Objects.isNull(fosPassword)? fosPassword: Configuration.checkAndDecrypt(fosPassword);
		}
		return pwd;
	}

	/**
	 * Changing the base password has no effect while the kek value decrypts, because
	 * getFosPassword tries that first.
	 */
	public void setFosPassword(String fosPassword)
	{
		this.fosPassword = fosPassword;
	}

	public String getRootUsername()
	{
		return rootUsername;
	}

	public void setRootUsername(String rootUsername)
	{
		this.rootUsername = rootUsername;
	}

	/**
	 * Same lookup order as getFosPassword, with kekRootPassword ahead of rootPassword.
	 */
	public String getRootPassword() throws Exception
	{
		String pwd = decryptKek(kekRootPassword);
		if(Objects.isNull(pwd))
		{
			pwd = Objects.isNull(rootPassword)? rootPassword : Configuration.checkAndDecrypt(rootPassword);
		}
		return pwd;
	}

	public void setRootPassword(String rootPassword)
	{
		this.rootPassword = rootPassword;
	}

	public String getAppUsername()
	{
		return appUsername;
	}

	public void setAppUsername(String appUsername)
	{
		this.appUsername = appUsername;
	}

	/**
	 * kekAppPassword wins over appPassword whenever it decrypts to a non-null value.
	 */
	public String getAppPassword() throws Exception
	{
		String pwd = decryptKek(kekAppPassword);
		if(Objects.isNull(pwd))
		{
			pwd = Objects.isNull(appPassword)? appPassword:Configuration.checkAndDecrypt(appPassword);
		}
		return pwd;
	}

	public void setAppPassword(String appPassword)
	{
		this.appPassword = appPassword;
	}

	public String getRoUsername()
	{
		return roUserName;
	}

	public void setRoUsername(String roUserName)
	{
		this.roUserName = roUserName;
	}

	/**
	 * kekRoPassword is tried before roPassword.
	 */
	public String getRoPassword() throws Exception
	{
		String pwd = decryptKek(kekRoPassword);
		if (Objects.isNull(pwd))
		{
			pwd = Objects.isNull(roPassword)? roPassword: Configuration.checkAndDecrypt(roPassword);
		}
		return pwd;
	}

	public void setRoPassword(String roPassword)
	{
		this.roPassword = roPassword;
	}

	public String getReplUsername()
	{
		return replUsername;
	}

	public void setReplUsername(String replUsername)
	{
		this.replUsername = replUsername;
	}

	/**
	 * kekReplPassword is tried before replPassword.
	 */
	public String getReplPassword() throws Exception
	{
		String pwd = decryptKek(kekReplPassword);
		if (Objects.isNull(pwd))
		{
			pwd = Objects.isNull(replPassword)? replPassword:Configuration.checkAndDecrypt(replPassword);
		}
		return pwd;
	}

	public void setReplPassword(String replPassword)
	{
		this.replPassword = replPassword;
	}

	/**
	 * Returns null in three cases: no value, the ce.encryption setting not true (it defaults to
	 * false), or DbSecret.decrypt throwing. The last case is logged as a warning and swallowed, so
	 * a kek value that fails to decrypt falls back to the base password instead of failing the
	 * getter.
	 */
	private String decryptKek(String encryptedValue) throws Exception
	{
		if(!Objects.isNull(encryptedValue) && com.zoho.conf.Configuration.getBoolean("ce.encryption", "false"))
		{
			try
			{
				return DbSecret.decrypt(encryptedValue);
			}
			catch(Exception e)
			{
				// Only the exception's string form is logged, without its stack trace.
				LOGGER.warning("Exception while decrypting Redis credential: "+e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Uses secKekFosPassword first and secFosPassword as the fallback, independent of the primary
	 * fos pair.
	 */
	public String getSecFosPassword() throws Exception
	{
		String pwd = decryptKek(secKekFosPassword);
		if (Objects.isNull(pwd))
		{
			pwd = Objects.isNull(secFosPassword)? secFosPassword:Configuration.checkAndDecrypt(secFosPassword);
		}
		return pwd;
	}

	/**
	 * Like the primary setters, this does not clear secKekFosPassword, which still wins whenever
	 * it decrypts.
	 */
	public void setSecFosPassword(String secFosPassword)
	{
		this.secFosPassword = secFosPassword;
	}

	public String getSecRootPassword() throws Exception
	{
		String pwd = decryptKek(secKekRootPassword);
		if (Objects.isNull(pwd))
		{
			pwd = Objects.isNull(secRootPassword)? secRootPassword:Configuration.checkAndDecrypt(secRootPassword);
		}
		return pwd;
	}

	public void setSecRootPassword(String secRootPassword)
	{
		this.secRootPassword = secRootPassword;
	}

	public String getSecAppPassword() throws Exception
	{
		String pwd = decryptKek(secKekAppPassword);
		if (Objects.isNull(pwd))
		{
			pwd = Objects.isNull(secAppPassword)? secAppPassword: Configuration.checkAndDecrypt(secAppPassword);
		}
		return pwd;
	}

	public void setSecAppPassword(String secAppPassword)
	{
		this.secAppPassword = secAppPassword;
	}

	public String getSecRoPassword() throws Exception
	{
		String pwd = decryptKek(secKekRoPassword);
		if (Objects.isNull(pwd))
		{
			pwd = Objects.isNull(secRoPassword)? secRoPassword:Configuration.checkAndDecrypt(secRoPassword);
		}
		return pwd;
	}

	public void setSecRoPassword(String secRoPassword)
	{
		this.secRoPassword = secRoPassword;
	}

	/**
	 * Same order as the other sec getters: secKekReplPassword first, then secReplPassword.
	 */
	public String getSecReplPassword() throws Exception
	{
		String pwd = decryptKek(secKekReplPassword);
		if (Objects.isNull(pwd))
		{
			pwd = Objects.isNull(secReplPassword)? secReplPassword:Configuration.checkAndDecrypt(secReplPassword);
		}
		return pwd;
	}

	public void setSecReplPassword(String secReplPassword)
	{
		this.secReplPassword = secReplPassword;
	}

}
