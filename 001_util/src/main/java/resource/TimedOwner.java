package resource;

/** Owner implementation for a finite period of time. **/
public class TimedOwner<T> implements IOwner<T> {

	/** Time at which ownership expires, in milliseconds. **/
	private long m_expiryDate;

	/** Creates new ownership that expires after a certain period of time. **/
	public TimedOwner(long timeToLiveInMillisec) {
		// Expiry is absolute wall-clock time, so a change of system clock moves it; a negative
		// lifetime expires at once.
		m_expiryDate = System.currentTimeMillis() + timeToLiveInMillisec;
	}

	/** re-instantiates expiry, continuing ownership. **/
	public void refresh(long newLifetimeInMillisec) {
		m_expiryDate = System.currentTimeMillis() + newLifetimeInMillisec;
	}

	@Override
	public boolean stillNeedsData(Resource<? extends T> resource) {
		final long currentTimeMillis = System.currentTimeMillis();
		// Still owned up to and including the expiry millisecond itself.
		if (currentTimeMillis <= m_expiryDate)
			return true;
		else
			return false;
	}

	@Override
	public boolean freeWhenExpired() {
		return true;
	}

}
