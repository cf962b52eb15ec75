package io.files;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import util.logging.Rvlog;

/**
 * Iterates over the records of a compressed vector pack by pack; the same pack is refilled at
 * each step; a read error gives a null pack and ends the iteration.
 */
class E57CompressedVectorPackIterator implements Iterator<E57Reader.Prototype.InstancePack> {

	final E57Reader.E57CompressedVector vector;
	final E57Reader.Prototype.InstancePack pack;
	/** set once a read fails or gives nothing, so the iteration cannot loop forever */
	private boolean m_bStopped = false;

	E57CompressedVectorPackIterator(E57Reader.E57CompressedVector vector, E57Reader.Prototype.InstancePack instancePack) {
		this.vector = vector;
		pack = instancePack;
	}

	@Override
	public boolean hasNext() {
		return !m_bStopped && vector.hasNext();
	}

	@Override
	public E57Reader.Prototype.InstancePack next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		try {
			vector.read(pack);
			m_bStopped = pack.fullness == 0;
			return pack;
		} catch (IOException e) {
			m_bStopped = true;
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}
}
