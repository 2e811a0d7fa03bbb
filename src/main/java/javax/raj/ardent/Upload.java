package javax.raj.ardent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class Upload
{
	private String file="";
	private String boundary;

	private Vector<FileInfo> files;

	public Upload(HttpServletRequest req,String filesPath) throws IOException
	{
		files=new Vector<FileInfo>();

		// ...it must be a multipart file upload request...

		String type=req.getContentType();
		if (type==null||type.indexOf("multipart/form-data")<0)
			return;

		// ...since it is a proper request we need the incoming request's
		// ...data in raw form

		DataInputStream in=new DataInputStream(req.getInputStream());

		int length=req.getContentLength();
		byte[] data=new byte[length];

		// ...and from that get the entire files worth of data...

		int bytes=0;
		int index=0;
		while (index<length)
		{
			bytes=in.read(data,index,length-index);
			if (bytes<0)
				throw new IOException("request body ended early");
			index+=bytes;
		}

		// ...and make that data into a string...

		this.file=new String(data,"ISO-8859-1");

		// ...and find the boundary string of the upload so we can
		// ...find the end of the uploaded data and of each field...

		this.boundary=type.substring(type.lastIndexOf("=")+1,type.length());

		int next,lf;
		int startFile=0;
		String path="";

		String cr="\n";

		// ...then parse that file looking for files...

		do
		{
			next=file.indexOf("filename=\"",startFile);
			if (next==-1)
				break;

			// ...that contain filenames...

			lf=file.indexOf(cr,next+10);

			path=file.substring(next+10,lf);

			// ...so strip the client's directories from the file name
			// ...to know where to store the file...

			String fName=path.substring(path.lastIndexOf("\\")+1,path.indexOf("\""));
			fName=fName.substring(fName.lastIndexOf("/")+1);
			if (fName.equals(""))
			{
				startFile=next+10;
				continue;
			}

			int boundaryStart=file.lastIndexOf(boundary,next);

			// ...and the form parameter name of this file part...

			path=file.substring(boundaryStart,next);
			int pname=path.indexOf("name=\"")+6;
			int pend=path.lastIndexOf("\";");
			String param=path.substring(pname,pend);

			// ...by this point we skip the part headers to get
			// ...at the data of the file to save...

			lf=file.indexOf(cr,next)+1;
			lf=file.indexOf(cr,lf)+1;
			next=file.indexOf(cr,lf)+1;

			// ...by calculating it's start and then the length...

			int endFile=file.indexOf(boundary,next)-4;
			String fData=file.substring(next,endFile);

			String root=req.getRealPath("/");
			String dfile=root+filesPath;
			File f=new File(dfile);

			if (!f.isDirectory())
				f.mkdir();

			dfile=root+filesPath+"/"+fName;
			try (FileOutputStream out=new FileOutputStream(dfile))
			{
				out.write(data,next,endFile-next);
				out.flush();
			}

			// ...and remember what we wrote out to the attached
			// ...file directory for later persistence...

			files.add(new FileInfo(param,fName,fData));

			// ...and continue searching after this file's data...

			startFile=endFile;
		}
		while (next!=-1);
	}

	public Upload(HttpServletRequest req,String filesPath,String fileName) throws IOException
	{
		files=new Vector<FileInfo>();

		// ...it must be a multipart file upload request...

		String type=req.getContentType();
		if (type==null||type.indexOf("multipart/form-data")<0)
			return;

		// ...since it is a proper request we need the incoming request's
		// ...data in raw form

		DataInputStream in=new DataInputStream(req.getInputStream());

		int length=req.getContentLength();
		byte[] data=new byte[length];

		// ...and from that get the entire files worth of data...

		int bytes=0;
		int index=0;
		while (index<length)
		{
			bytes=in.read(data,index,length-index);
			if (bytes<0)
				throw new IOException("request body ended early");
			index+=bytes;
		}

		// ...and make that data into a string...

		this.file=new String(data,"ISO-8859-1");

		// ...and find the boundary string of the upload so we can
		// ...find the end of the uploaded data and of each field...

		this.boundary=type.substring(type.lastIndexOf("=")+1,type.length());

		int next,lf;
		int startFile=0;
		String path="";

		String cr="\n";

		// ...then parse that file looking for files...

		do
		{
			next=file.indexOf("filename=\"",startFile);
			if (next==-1)
				break;

			// ...that contain filenames...

			lf=file.indexOf(cr,next+10);

			path=file.substring(next+10,lf);

			// ...but strip the client's directories from the file name,
			// ...the file itself is stored under the given name...

			String fName=path.substring(path.lastIndexOf("\\")+1,path.indexOf("\""));
			if (fName.equals(""))
			{
				startFile=next+10;
				continue;
			}

			int boundaryStart=file.lastIndexOf(boundary,next);

			// ...and the form parameter name of this file part...

			path=file.substring(boundaryStart,next);
			int pname=path.indexOf("name=\"")+6;
			int pend=path.lastIndexOf("\";");
			String param=path.substring(pname,pend);

			// ...by this point we skip the part headers to get
			// ...at the data of the file to save...

			lf=file.indexOf(cr,next)+1;
			lf=file.indexOf(cr,lf)+1;
			next=file.indexOf(cr,lf)+1;

			// ...by finding it's end within the file so we can
			// ...get an accurate number of bytes...

			int endFile=file.indexOf(boundary,next)-4;

			// ...and then retrieve the file from the binary data
			// ...then save it away...

			String fData=file.substring(next,endFile);

			String root=req.getRealPath("/");
			String dfile=root+filesPath;
			File f=new File(dfile);

			if (!f.isDirectory())
				f.mkdir();

			dfile=root+filesPath+"/"+fileName;
			try (FileOutputStream out=new FileOutputStream(dfile))
			{
				out.write(data,next,endFile-next);
				out.flush();
			}

			// ...while remembering the data written too...

			files.add(new FileInfo(param,fName,fData));

			// ...and continue searching after this file's data...

			startFile=endFile;
		}
		while (next!=-1);
	}

	public String getParameter(String param)
	{
		// ...get the parameter value from the flattened file
		// ...that the data from the original request was stored
		// ...into from the getInputStream method...

		int pos=file.indexOf("name=\""+param+"\"");
		if (pos==-1)
			return "";

		// ...parsing out the value according to the file spec...

		int next=file.indexOf("\n", pos)+1;
		int startVal=file.indexOf("\n",next)+1;
		int endVal=file.indexOf(this.boundary, startVal)-4;

		return file.substring(startVal,endVal);
	}

	// ...because files are just another parameter we look them
	// ...up by the name of the form parameter...

	public String getFile(String param)
	{
		String f="";

		for (FileInfo p:files)
		{
			if (p.getParam().equals(param))
			{
				f=p.getFData();
				break;
			}
		}

		return f;
	}

	public String getFileName(String param)
	{
		String name="";
		for (FileInfo p:files)
		{
			if (p.getParam().equals(param))
			{
				name=p.getFName();
				break;
			}
		}

		return name;
	}
}
