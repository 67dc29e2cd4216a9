package services;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Application Lifecycle Listener implementation class ApplicationLifecycle
 * 
 * Custom class ascoltatore che segnala inizializzazione e distruzione dell'applicazione
 *
 */
@WebListener
public class ApplicationLifecycle implements ServletContextListener {
	
    public void contextDestroyed(ServletContextEvent event) 
    {
    	System.out.println("Distruzione");
    }
    
    public void contextInitialized(ServletContextEvent event)  
    {
    	System.out.println("Inizializzazione");
    }
}
