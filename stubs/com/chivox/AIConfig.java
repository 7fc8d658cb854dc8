// Stand-in for Chivox's com.chivox.AIConfig (the evaluation SDK's settings, not served): keeps what the app sets.
package com.chivox;

public class AIConfig
{
	private static final AIConfig s_instance = new AIConfig();

	String appKey, secretKey, userId, logPath, provisionFile, vadRes, recordFilePath, resDirectory;
	boolean debugEnable;

	public static AIConfig getInstance()
	{
		return s_instance;
	}

	public void setAppKey(String appKey) { this.appKey = appKey; }

	public void setSecretKey(String secretKey) { this.secretKey = secretKey; }

	public void setUserId(String userId) { this.userId = userId; }

	public void setDebugEnable(boolean debugEnable) { this.debugEnable = debugEnable; }

	public void setLogPath(String logPath) { this.logPath = logPath; }

	public void setProvisionFile(String provisionFile) { this.provisionFile = provisionFile; }

	public void setVadRes(String vadRes) { this.vadRes = vadRes; }

	public void setRecordFilePath(String recordFilePath) { this.recordFilePath = recordFilePath; }

	public void setResdirectory(String resDirectory) { this.resDirectory = resDirectory; }

	public String getRecordFilePath() { return recordFilePath; }
}
