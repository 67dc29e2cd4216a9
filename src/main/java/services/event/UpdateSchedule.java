/*
 * Serves /events/update_schedule for GET and POST alike by handing the request body to a new
 * UpdateScheduleExecutor and writing its JSON reply back as UTF-8.
 */
package services.event;

import core.executor.event.UpdateScheduleExecutor;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Riceve la richiesta di update schedule e ritorna la risposta JSON.
 *
 */
@WebServlet("/events/update_schedule")
public class UpdateSchedule extends HttpServlet
{
	private static final long serialVersionUID = 1L;
   
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Only the first line of the body reaches the executor, so the JSON must be sent on one
		// line; an empty body gives null.
		String jsonResponse = new UpdateScheduleExecutor().execute(request.getReader().readLine()) ;
	    
		// Each reply is also echoed to standard output.
		System.out.println("Risposta update schedule per il client: " + jsonResponse);
		
		// The length is measured in UTF-8 bytes rather than characters, matching the charset
		// declared on the next line.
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
