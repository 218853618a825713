/*
 * Loops every 3 s until running is cleared, calling gc whenever free memory drops below four
 * fifths of the total heap measured at start.
 */
package ValvaRio;

final class MemoryWatcher extends Thread {
 
	boolean running;

	MemoryWatcher()
	{
		
	}
	
	public final void run()
	{
		running = true;
		long l = 0;
	    try
	    {
	        l = Runtime.getRuntime().totalMemory() / 5L * 4L;
	        while(running) 
	        {
	        	sleep(3000); 
	            if(Runtime.getRuntime().freeMemory() < l) 
	                Runtime.getRuntime().gc();
	        }
	    }
	    catch(Exception ex) { }
	}
}
