package se.velrivio.core.licensing;

/**
 * RemoteUpdateThread drops any entry whose FileName or DownloadPath is null or empty.
 */
class ManagementFile {

	/**
	 * The name of the file.
	 */
	public String FileName;

	/**
	 * The path the file is downloaded from.
	 */
	public String DownloadPath;

	public Boolean Active;

	public String Version;

	public String AssemblyName;

	public int LicenseType;

	public Boolean Licensed;

	public int OrderingIndex;
}
