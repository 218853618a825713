package ValvaRio;

public final class PageRenderTask implements Runnable
{
	byte state;
	int errorCode;
	MidletController box;
	short slot;
	byte mode;

	public PageRenderTask(MidletController box, short what,byte mode)
	{
		errorCode=0;
		this.box=box;
		slot=what;
		this.mode=mode;
	}

	/**
	 * Loads the store for mode and then shows slot. On an error it leaves errorCode set and shows
	 * nothing.
	 */
	public final void run()
	{
		if(state==0)
		{
			box.store.applyStatus(mode);
			if((errorCode=box.store.state)!=0)
			{
				System.err.println("have Error in box..");
				return;
			}

			box.showScreen(slot);
		}
	}

}
