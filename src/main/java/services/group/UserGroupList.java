/*
 * Serves /groups/list for GET and POST alike by handing the request body to a new
 * UserGroupListExecutor and writing its JSON reply back as UTF-8.
 */
package services.group;

import core.executor.group.UserGroupListExecutor;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Riceve la richiesta di user group list e ritorna la risposta JSON.
 *
 */
@WebServlet("/groups/list")
public class UserGroupList extends HttpServlet
{
	private static final long serialVersionUID = 1L;
   
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Only the first line of the body reaches the executor, so the JSON must be sent on one
		// line; an empty body gives null.
		String jsonResponse = new UserGroupListExecutor().execute(request.getReader().readLine()) ;
	    
		// Each reply is also echoed to standard output.
		System.out.println("Risposta user group list per il client: " + jsonResponse);
		
		// The length counts UTF-8 bytes, not characters, so a reply holding one 'è' is one byte
		// longer than its character count.
		response.setContentLength(jsonResponse.getBytes(StandardCharsets.UTF_8).length);
		response.setContentType("application/json; charset=UTF-8");
		
		PrintWriter printer = response.getWriter();
		
		printer.println(jsonResponse);
		
		printer.close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}
}
