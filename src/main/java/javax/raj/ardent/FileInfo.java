/*
 * Holds one uploaded part's form parameter name, file name and contents, set once by the
 * constructor and only read afterwards.
 */
package javax.raj.ardent;

class FileInfo
{
	private String param;
	private String fName;
	private String fData;

	FileInfo(String param,String fName,String fData)
	{
		this.param=param;
		this.fName=fName;
		this.fData=fData;
	}

	public String getParam()
	{
		return param;
	}

	public String getFName()
	{
		return fName;
	}

	public String getFData()
	{
		return fData;
	}
}
