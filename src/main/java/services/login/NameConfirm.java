package services.login;

import core.executor.login.NameConfirmExecutor;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Riceve la richiesta di name confirm e ritorna la risposta JSON.
 *
 */
@WebServlet("/login/name_confirm")
public class NameConfirm extends HttpServlet
{
	private static final long serialVersionUID = 1L;
   
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// readLine takes just the first line of the body: a JSON request split over lines is cut
		// short, and an empty body passes null.
		String jsonResponse = new NameConfirmExecutor().execute(request.getReader().readLine()) ;
	    
		System.out.println("Risposta name confirm per il client: " + jsonResponse);
		
		// Bytes, not characters, in the UTF-8 named below; each "è" in a name adds 2.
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
