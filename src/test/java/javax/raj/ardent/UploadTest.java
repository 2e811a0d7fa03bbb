/*
 * ...each test starts the example on a free port with a fresh temporary folder as web root, builds
 * a multipart body by hand with part, closes and sends it with post, then checks the status field,
 * the reply text and the bytes saved under files...
 */
package javax.raj.ardent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// ...runs the example in Jetty and posts hand built forms to it...

public class UploadTest
{
	/**
	 * ...written both between the parts and in the Content-Type header, so the two must match...
	 */
	private static final String BOUNDARY="----test7f3a";

	/**
	 * ...a new folder for each test, deleted afterwards, so saved files never carry over between
	 * tests...
	 */
	@Rule
	public TemporaryFolder root=new TemporaryFolder();

	private Server server;
	/**
	 * ...set by every post call and read right after it...
	 */
	private int status;

	@Before
	public void start() throws Exception
	{
		server=UploadExample.start(0,root.getRoot().getPath());
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void savesEachFileUnderItsOwnName() throws Exception
	{
		// ...the CRLF inside the data makes the content look like a line break within the part...
		byte[] a="first file\r\nsecond line".getBytes("ISO-8859-1");
		byte[] b=allBytes();
		ByteArrayOutputStream body=new ByteArrayOutputStream();
		part(body,"title",null,"Hello".getBytes("ISO-8859-1"));
		// ...the tests expect only the last path segment to be kept, with either slash:
		// C:\docs\a.txt is saved as a.txt and pics/b.txt as b.txt...
		part(body,"doc","C:\\docs\\a.txt",a);
		part(body,"pic","pics/b.txt",b);
		// ...a file part with an empty filename and no data...
		part(body,"more","",new byte[0]);

		String reply=post("",body);
		assertEquals(200,status);
		// ...the doc content is echoed raw, so the reply holds its CRLF unchanged...
		assertTrue(reply,reply.contains("Hello")&&reply.contains("a.txt")&&reply.contains("first file\r\nsecond line"));
		assertArrayEquals(a,saved("a.txt"));
		assertArrayEquals(b,saved("b.txt"));
	}

	@Test
	public void savesTheFileUnderTheGivenName() throws Exception
	{
		byte[] a=allBytes();
		ByteArrayOutputStream body=new ByteArrayOutputStream();
		part(body,"doc","a.txt",a);
		part(body,"more","",new byte[0]);

		String reply=post("?as=given.txt",body);
		assertEquals(200,status);
		// ...no title part was sent, so the first line is title: and nothing after it; %n matches
		// the line separator that println writes...
		assertTrue(reply,reply.startsWith(String.format("title: %nname: a.txt")));
		assertArrayEquals(a,saved("given.txt"));
		// ...the as name replaces the uploaded name rather than adding a second copy...
		assertFalse(new File(root.getRoot(),"files/a.txt").exists());
	}

	@Test
	public void refusesAPostThatIsNotMultipart() throws Exception
	{
		ByteArrayOutputStream body=new ByteArrayOutputStream();
		body.write("title=Hello".getBytes("ISO-8859-1"));

		// ...a urlencoded form carries no doc file, so the reply is 400...
		post("",body,"application/x-www-form-urlencoded");
		assertEquals(400,status);

		body.reset();
		part(body,"title",null,"Hello".getBytes("ISO-8859-1"));
		String reply=post("",body);
		assertEquals(400,status);
		assertTrue(reply,reply.startsWith("title: Hello"));
		// ...with no file part the files directory is never created...
		assertFalse(new File(root.getRoot(),"files").exists());
	}

	private static byte[] allBytes()
	{
		byte[] all=new byte[256];
		// ...every byte value from 0 to 255, so the saved copy must match byte for byte...
		for (int i=0;i<256;i++)
			all[i]=(byte)i;
		return all;
	}

	private byte[] saved(String name) throws IOException
	{
		return Files.readAllBytes(new File(root.getRoot(),"files/"+name).toPath());
	}

	private static void part(ByteArrayOutputStream body,String name,String fileName,byte[] data) throws IOException
	{
		// ...a null fileName makes a plain field; any other value adds a filename and a
		// Content-Type line...
		String head="--"+BOUNDARY+"\r\nContent-Disposition: form-data; name=\""+name+"\"";
		if (fileName!=null)
			head+="; filename=\""+fileName+"\"\r\nContent-Type: application/octet-stream";
		body.write((head+"\r\n\r\n").getBytes("ISO-8859-1"));
		body.write(data);
		// ...this CRLF belongs to the next delimiter, not to the data...
		body.write("\r\n".getBytes("ISO-8859-1"));
	}

	private String post(String query,ByteArrayOutputStream body) throws IOException
	{
		// ...the closing delimiter, the boundary followed by --, is appended once before
		// sending...
		body.write(("--"+BOUNDARY+"--\r\n").getBytes("ISO-8859-1"));
		return post(query,body,"multipart/form-data; boundary="+BOUNDARY);
	}

	private String post(String query,ByteArrayOutputStream body,String type) throws IOException
	{
		// ...the server was started on port 0, so the actual port is read from the first
		// connector...
		int port=((ServerConnector)server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c=(HttpURLConnection)new URL("http://localhost:"+port+"/upload"+query).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type",type);
		try (OutputStream out=c.getOutputStream())
		{
			body.writeTo(out);
		}
		status=c.getResponseCode();
		ByteArrayOutputStream reply=new ByteArrayOutputStream();
		// ...HttpURLConnection throws from getInputStream on error statuses, so 400 replies are
		// read from the error stream...
		try (InputStream in=status<400?c.getInputStream():c.getErrorStream())
		{
			byte[] buf=new byte[4096];
			// ...the loop ends when read returns -1; read gives 0 only for an empty buffer, and
			// buf is never empty...
			for (int n;(n=in.read(buf))>0;)
				reply.write(buf,0,n);
		}
		// ...ISO-8859-1 maps each byte to one char, so the reply text matches the bytes sent...
		return reply.toString("ISO-8859-1");
	}
}
