package unnamed;

public interface Partition {

	boolean covers(long start, long stop);

	boolean isClosed();

	void setBounds(Marker3 start, Marker3 stop);
	void merge(Partition other);
}
