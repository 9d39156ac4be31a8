/*
 * Runs a countdown on its own thread, calling onTimerTick once per granularity interval and
 * onTimerExpired when the tick count reaches expirationTime/granularity, unless the timer was
 * cancelled. start reuses a live Runner by resetting its settings, and spawns a new thread only
 * when there is none or the current one is already finishing. _expiring is read and written under
 * the AsyncTimer monitor, so a restart cannot slip in after the runner has decided to stop.
 * Subclasses override the callbacks, which run on the timer thread.
 */
package com.brivivik.whs.views.player;

public abstract class AsyncTimer
{
	public static final int GRANULARITY_SECOND = 1000;

	private volatile Runner _runner;
	
	public synchronized void start(int granularity, int expirationTime)
	{
		
		if (_runner == null || _runner._expiring)
		{
			_runner = new Runner(granularity, expirationTime);
			_runner.start();
		}
		else
		{
			_runner.restart(granularity, expirationTime);
		}
	}
	
	public void start(int expirationTime)
	{
		start(GRANULARITY_SECOND, expirationTime);
	}
	
	public void reset()
	{
		if (_runner != null)
		{
			_runner.reset();
		}
	}
	
	public void cancel()
	{
		if (_runner != null)
		{
			_runner.cancel(true);
		}
	}
	
	public boolean isCancelled()
	{
		return _runner != null ? _runner.isCancelled() : false;
	}

	public void onTimerTick(int tick)
	{
		// Override me
	}
	
	public abstract void onTimerExpired();
	
	public void onTimerCancelled()
	{
		// Override me
	}
	
	public void onTimerReset()
	{
		// Override me
	}
	
	private class Runner extends Thread
	{
		private volatile int _granularity = GRANULARITY_SECOND;
		private volatile int _ellapsedTime = 0;
		private volatile int _ticks = 0;
		private volatile boolean _isCancelled = false;
		private boolean _expiring = false;

		public Runner(int granularity, int ellapsedTime)
		{
			setName(Runner.class.toString());	
			_granularity = granularity;
			_ellapsedTime = ellapsedTime;
		}
		
		@Override
		public void run()
		{
			boolean again;
			do
			{
			// The tick count uses integer division: 5500 ms at a granularity of 1000 gives 5
			// ticks. Anything under one granularity gives none, so expiry fires at once.
			while (_ticks < _ellapsedTime/_granularity && !_isCancelled)
			{
				try
				{
					Thread.sleep(_granularity);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				AsyncTimer.this.onTimerTick(_ticks);
				_ticks++;
			}
			synchronized (AsyncTimer.this)
			{
				// Checking again under the lock catches a restart that reset _ticks after the
				// inner loop ended; in that case the outer loop runs again.
				again = _ticks < _ellapsedTime/_granularity && !_isCancelled;
				_expiring = !again;
			}
			}
			while (again);

			if (!_isCancelled)
			{
				AsyncTimer.this.onTimerExpired();
			}
			
			// Clears _runner only if it still points at this thread, so a newer runner started
			// meanwhile is kept.
			synchronized (AsyncTimer.this)
			{
				if (_runner == this)
				{
					_runner = null;
				}
			}
		}
		
		public void cancel(boolean mayInterruptIfRunning)
		{
			_isCancelled = true;
		}
		
		public boolean isCancelled()
		{
			return _isCancelled;
		}
		
		/**
		 * Zeroing the tick count makes the full duration run again from now; onTimerReset runs on
		 * the caller's thread, not the timer thread.
		 */
		private void reset()
		{
			AsyncTimer.this.onTimerReset();
			_ticks = 0;
		}
		
		private void restart(int granularity, int ellapsedTime)
		{
			_granularity = granularity;
			_ellapsedTime = ellapsedTime;
			_isCancelled = false;
			_ticks = 0;
		}
	}
}
