package tasks;

import java.awt.Toolkit;
import java.util.Random;

import javax.swing.SwingWorker;

import util.logging.Rvlog;

/**
 * This task really does nothing.
 * Just a test.
 */
public class RvTaskTest extends SwingWorker<Void, Void>{
	private String taskMethodName;
	private Object taskObjectInstanceToCall;

	public RvTaskTest(String taskMethodName, Object taskObjectInstanceToCall) {
		this.taskMethodName = taskMethodName;
		this.taskObjectInstanceToCall= taskObjectInstanceToCall;
	}

	/*
	 * Main task. Executed in background thread.
	 */
	@Override
    public Void doInBackground() {
        //Initialize progress property.
        int progress = 0;
        Random random = new Random();
        setProgress(0);
        // Progress grows by a random 0 to 9 per step, so the number of iterations varies and a
        // step may add nothing.
        while (progress < 100) {
            //Sleep for up to one second.
            try {
                // Random pause below one second; an interrupt is only logged and the loop
                // continues.
                Thread.sleep(random.nextInt(1000));
            } catch (InterruptedException ignore) {
				Rvlog.logger.debug(Rvlog.toString(ignore));
            }
			
        	Rvlog.logger.debug("on cree un event");
        	progress += random.nextInt(10);
            // Clamped because the running total can overshoot 100, and SwingWorker rejects values
            // above 100.
            setProgress(Math.min(progress, 100));
        }
       
        return null;
    }
    
    /*
     * Executed in event dispatching thread
     */
	@Override
    public void done() {
		// Beeps on the event dispatch thread once the background work ends, even after
		// cancellation.
		Toolkit.getDefaultToolkit().beep();
		Rvlog.logger.debug("Done");
    }
 

}
