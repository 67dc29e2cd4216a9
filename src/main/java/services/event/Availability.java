/*
 * Serves /events/availability by handing the first line of the request body to
 * AvailabilityExecutor, logging the JSON string it returns and writing that string back as a UTF-8
 * response, with POST requests following the same path as GET.
 */
package services.event;

import core.executor.event.AvailabilityExecutor;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Riceve la richiesta di availability e ritorna la risposta JSON.
 *
 */
@WebServlet("/events/availability")
public class Availability extends HttpServlet
{
	private static final long serialVersionUID = 1L;
   
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Only the first line of the body is read and passed on.
		String jsonResponse = new AvailabilityExecutor().execute(request.getReader().readLine()) ;
	    
		System.out.println("Risposta availability per il client: " + jsonResponse);
		
		// The length is counted in UTF-8 bytes, not characters, to match the declared charset; for
		// example, "è" is one character but two bytes.
		response.setContentLength(jsonResponse.getBytes(StandardCharsets.UTF_8).length);
		response.setContentType("application/json; charset=UTF-8");
		
		PrintWriter printer = response.getWriter();
		
		printer.println(jsonResponse);
		
		printer.close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST is delegated to doGet, so both methods read the body the same way.
		doGet(request, response);
	}
}
