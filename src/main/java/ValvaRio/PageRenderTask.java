/*
 * A Runnable that, in state 0, has controller.store prepare for mode and then shows screen slot; a
 * non-zero store.state is kept in errorCode and ends the run instead.
 */
package ValvaRio;

public final class PageRenderTask implements Runnable
{
	byte state;
	int errorCode;
	MidletController controller;
	short slot;
	byte mode;

	public PageRenderTask(MidletController controller, short slot,byte mode)
	{
		errorCode=0;
		this.controller=controller;
		this.slot=slot;
		this.mode=mode;
	}

	public final void run()
	{
		if(state==0)
		{
			controller.store.prepareStore(mode);
			if((errorCode=controller.store.state)!=0)
			{
				System.err.println("have Error in box..");
				return;
			}

			controller.showScreen(slot);
		}
	}

}
