/*
 * ...starts an embedded Jetty server whose context root is a directory made on demand, with this
 * servlet mapped at /upload; each POST there builds an Upload over the request and answers in
 * plain text with the title field and the doc file's name and content, or with status 400 when no
 * doc file came...
 */
package javax.raj.ardent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

// ...an example servlet in embedded Jetty: it saves the uploaded files
// ...in <web root>/files and answers with the title and the doc file...

public class UploadExample extends HttpServlet
{
	public static void main(String[] args) throws Exception
	{
		// ...port 0 lets Jetty pick a free port, which the tests use...
		int port=args.length>0?Integer.parseInt(args[0]):8080;
		String root=args.length>1?args[1]:"webroot";
		// ...join blocks main until the server stops...
		start(port,root).join();
	}

	public static Server start(int port,String root) throws Exception
	{
		File dir=new File(root);
		// ...the mkdirs result is ignored, so a root that already exists is fine...
		dir.mkdirs();
		ServletContextHandler context=new ServletContextHandler();
		context.setResourceBase(dir.getAbsolutePath());
		context.addServlet(UploadExample.class,"/upload");
		Server server=new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	protected void doPost(HttpServletRequest req,HttpServletResponse resp) throws IOException
	{
		// ...?as=NAME saves the upload under that name...

		String query=req.getQueryString();
		// ...only a query that starts exactly with as= is honoured: for ?as=given.txt,
		// substring(3) gives given.txt; any other query uses the default naming...
		Upload upload=query!=null&&query.startsWith("as=")
			?new Upload(req,"/files",query.substring(3))
			:new Upload(req,"/files");

		resp.setContentType("text/plain");
		PrintWriter out=resp.getWriter();
		out.println("title: "+upload.getParameter("title"));
		// ...an empty file name marks a missing doc part; the title line is already written, so
		// the 400 reply still carries it...
		if (upload.getFileName("doc").equals(""))
		{
			resp.setStatus(400);
			out.println("no doc file: send a multipart/form-data POST");
			return;
		}
		out.println("name: "+upload.getFileName("doc"));
		out.println(upload.getFile("doc"));
	}
}
