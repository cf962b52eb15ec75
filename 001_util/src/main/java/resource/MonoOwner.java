package resource;

/**
 * This a class for easing 1-source management in IOwner. It can be used as replacement/helper for implementing {@link IOwner<T>}
 */
public class MonoOwner<T> implements IOwner<T>{

	Resource<? extends T> m_res = null;
	/**
	 * Lets go of the previously held resource before taking the new one. Re-swapping to the same
	 * resource keeps the ownership in place.
	 */
	void	swap(Resource<? extends T> res) {
			if(m_res!=null && m_res!=res) m_res.freeFrom(this);
			m_res = res;
	}

	@Override
	public boolean stillNeedsData(Resource<? extends T> res) {
		if(m_res != null && m_res.equalsResource(res)) {
			return true;
		} else return false;
	}

}
