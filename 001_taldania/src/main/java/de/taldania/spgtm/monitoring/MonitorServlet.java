/*
 * Serves monitoring data over HTTP: GET on /getstats and /getmps streams XML through
 * StatistikWriter, and / redirects to /TMAdmin. A POST on /killmps closes a running MPS session
 * after checking its headers, logging the user in and confirming admin rights. Paths are
 * lowercased before matching, so they are case-insensitive.
 */
package de.taldania.spgtm.monitoring;

import de.taldania.spgtm.security.SecurityController;
import de.taldania.spgtm.server.mps.MPSHandler;
import de.taldania.spgtm.server.mps.MpsSession;
import de.taldania.spgtm.security.TrxSecurityException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

public class MonitorServlet extends HttpServlet
{

	private static final long serialVersionUID = 7325722987496907728L;

	private static Logger LOG = Logger.getLogger(MonitorServlet.class.getPackage().getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/xml");
		response.setCharacterEncoding("utf-8");
		try
		{
			LOG.log(Level.FINE, "GET {0}", request.getRequestURI());
			String uri = request.getRequestURI().toLowerCase();
			if (uri.equals("/"))
			{
				response.sendRedirect("/TMAdmin");
				return;
			}
			else
			{
				StatistikWriter writer = new StatistikWriter(response.getOutputStream());
				if (uri.equals("/getstats"))
				{
					writer.writeStats();
				}
				else if (uri.equals("/getmps"))
				{
					writer.writeMPS();
				}
				else
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					LOG.log(Level.WARNING, "uri:{0} not supported", uri);
				}
			}
		}
		catch (XMLStreamException e)
		{
			// XML build failures are logged and rethrown as ServletException so the container
			// reports the error.
			LOG.log(Level.SEVERE, "can't build xml", e);
			throw new ServletException(e);
		}
	}

	/**
	 * Returns null instead of throwing for text that is not a decimal int, e.g. "12a" or an empty
	 * header, which lets callers answer 406.
	 */
	private static Integer toInt(String sInt)
	{
		Integer res = null;
		try
		{
			res = Integer.parseInt(sInt);
		}
		catch (NumberFormatException e)
		{
			// ignore
		}
		return res;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/xml");
		resp.setCharacterEncoding("utf-8");

		LOG.log(Level.FINE, "POST {0}", req.getRequestURI());
		String uri = req.getRequestURI().toLowerCase();
		// Each required header is checked in turn, and the first missing or non-numeric one ends
		// the request with 406 and a message naming it.
		if (uri.equals("/killmps"))
		{
			String server = req.getHeader("server");
			if (server == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "server missing");
				return;
			}
			String sPid = req.getHeader("pid");
			if (sPid == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "pid missing");
				return;
			}
			Integer pid = toInt(sPid);
			if (pid == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "invalid pid");
				return;
			}
			String sMsgId = req.getHeader("msgid");
			if (sMsgId == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "msgId missing");
				return;
			}
			Integer msgId = toInt(sMsgId);
			if (msgId == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "invalid msgId");
				return;
			}
			String user = req.getHeader("user");
			if (user == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "user missing");
				return;
			}
			String pwd = req.getHeader("pwd");
			if (pwd == null)
			{
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "pwd missing");
				return;
			}
			SecurityController sc = SecurityController.getInstance();
			try
			{
				// login signals bad credentials by throwing TrxSecurityException, which becomes a
				// 403 carrying its message.
				sc.login(user, pwd);
			}
			catch (TrxSecurityException e)
			{
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return;
			}
			try
			{
				// A valid login alone is not enough: only session admins may close an MPS.
				if (!sc.isUserSessionAdmin(user))
				{
					resp.sendError(HttpServletResponse.SC_FORBIDDEN, "access denied");
					return;
				}
			}
			catch (TrxSecurityException e)
			{
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return;
			}
			// Reached only after login and the admin check succeed. The MPS is closed only while it
			// still runs the named message on the named server.
			MpsSession session = MPSHandler.getInstance().getMpsMap().get("MPS" + pid);
			// Sessions are keyed as MPS plus the pid, e.g. pid 42 looks up MPS42, and any mismatch
			// answers 404.
			if (session == null || !server.equals(session.getServerName()) || !msgId.equals(session.getCurrentMessageID()))
			{
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "mps not found");
				return;
			}
			session.close();
			// The XML body confirms the close to the client.
			resp.getWriter().print("<Killed/>");
		}
		else
		{
			// Other POST paths fall back to HttpServlet's default handling, which rejects the
			// method.
			super.doPost(req, resp);
		}
	}

}
